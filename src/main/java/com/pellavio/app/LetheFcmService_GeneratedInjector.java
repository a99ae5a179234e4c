/*
 * Declares a method that injects dependencies into a LetheFcmService.
 */
package com.pellavio.app;

public interface LetheFcmService_GeneratedInjector {
  void injectLetheFcmService(LetheFcmService letheFcmService);
}
