/*
 * Wraps KeyModule.provide as a Dagger factory. create returns one shared, lazily created factory,
 * and get returns LogViewModel's key string.
 */
package com.gallenex.app.ui.viewmodel;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LogViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static LogViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Throws if the module method returns null, so the key set never receives a null entry.
    return Preconditions.checkNotNullFromProvides(LogViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final LogViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LogViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
