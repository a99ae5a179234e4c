/*
 * Supplies MlKitSegmentationProvider objects for dependency injection: create hands out one shared
 * factory, and every get on it builds a new, dependency-free provider through newInstance.
 */
package com.pellavio.app.segmentation;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class MlKitSegmentationProvider_Factory implements Factory<MlKitSegmentationProvider> {
  @Override
  public MlKitSegmentationProvider get() {
    return newInstance();
  }

  public static MlKitSegmentationProvider_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static MlKitSegmentationProvider newInstance() {
    return new MlKitSegmentationProvider();
  }

  // The shared factory is built only when create first loads this holder class, and class
  // initialization guarantees that happens once.
  private static final class InstanceHolder {
    private static final MlKitSegmentationProvider_Factory INSTANCE = new MlKitSegmentationProvider_Factory();
  }
}
