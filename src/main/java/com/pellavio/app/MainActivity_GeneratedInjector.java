/*
 * Declares a method that injects dependencies into a MainActivity.
 */
package com.pellavio.app;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
