/*
 * Hilt entry point that injects dependencies into a WidgetConfigureActivity.
 */
package com.pellavio.app.widget;

public interface WidgetConfigureActivity_GeneratedInjector {
  void injectWidgetConfigureActivity(WidgetConfigureActivity widgetConfigureActivity);
}
