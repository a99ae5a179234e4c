/*
 * Declares a method that injects dependencies into a CarVoicePlaybackService.
 */
package com.pellavio.app;

public interface CarVoicePlaybackService_GeneratedInjector {
  void injectCarVoicePlaybackService(CarVoicePlaybackService carVoicePlaybackService);
}
