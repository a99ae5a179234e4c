/*
 * Hilt entry point that injects dependencies into a ContactWidgetProvider.
 */
package com.pellavio.app.widget;

public interface ContactWidgetProvider_GeneratedInjector {
  void injectContactWidgetProvider(ContactWidgetProvider contactWidgetProvider);
}
