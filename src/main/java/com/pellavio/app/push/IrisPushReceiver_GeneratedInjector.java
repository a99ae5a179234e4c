/*
 * Declares the entry point that fills an IrisPushReceiver's fields from the dependency graph.
 */
package com.pellavio.app.push;

public interface IrisPushReceiver_GeneratedInjector {
  void injectIrisPushReceiver(IrisPushReceiver irisPushReceiver);
}
