/*
 * Wraps FilesViewModel_HiltModules.KeyModule.provide as a Dagger Factory of Boolean, with get
 * delegating to the static provide. create hands out a single instance, created lazily through the
 * nested holder class.
 */
package dev.fenvomex.antimatter.feature.files;

import dagger.internal.Factory;

public final class FilesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static FilesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return FilesViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final FilesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new FilesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
