/*
 * Declares a method that injects dependencies into a MessageReplyReceiver.
 */
package com.pellavio.app;

public interface MessageReplyReceiver_GeneratedInjector {
  void injectMessageReplyReceiver(MessageReplyReceiver messageReplyReceiver);
}
