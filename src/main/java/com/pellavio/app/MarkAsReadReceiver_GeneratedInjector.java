/*
 * Declares a method that injects dependencies into a MarkAsReadReceiver.
 */
package com.pellavio.app;

public interface MarkAsReadReceiver_GeneratedInjector {
  void injectMarkAsReadReceiver(MarkAsReadReceiver markAsReadReceiver);
}
