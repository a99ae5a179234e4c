/*
 * Creates a new MlKitFaceDetectionProvider through its no-argument constructor on every get(),
 * while the factory itself is a single shared instance kept in a lazily loaded nested class.
 */
package com.pellavio.app.facedetection;

import dagger.internal.Factory;

public final class MlKitFaceDetectionProvider_Factory implements Factory<MlKitFaceDetectionProvider> {
  @Override
  public MlKitFaceDetectionProvider get() {
    return newInstance();
  }

  public static MlKitFaceDetectionProvider_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static MlKitFaceDetectionProvider newInstance() {
    return new MlKitFaceDetectionProvider();
  }

  private static final class InstanceHolder {
    private static final MlKitFaceDetectionProvider_Factory INSTANCE = new MlKitFaceDetectionProvider_Factory();
  }
}
