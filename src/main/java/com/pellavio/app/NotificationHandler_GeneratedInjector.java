/*
 * Declares a method that injects dependencies into a NotificationHandler.
 */
package com.pellavio.app;

public interface NotificationHandler_GeneratedInjector {
  void injectNotificationHandler(NotificationHandler notificationHandler);
}
