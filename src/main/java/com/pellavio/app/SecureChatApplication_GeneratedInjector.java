/*
 * Declares the hook a component implements to fill SecureChatApplication's fields.
 */
package com.pellavio.app;

public interface SecureChatApplication_GeneratedInjector {
  void injectSecureChatApplication(SecureChatApplication secureChatApplication);
}
