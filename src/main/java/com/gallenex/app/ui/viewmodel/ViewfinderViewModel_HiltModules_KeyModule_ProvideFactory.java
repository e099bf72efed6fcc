/*
 * Supplies ViewfinderViewModel's key-set name through one shared factory, created lazily when
 * create first loads InstanceHolder. get and provide return KeyModule's string after a non-null
 * check that throws if that method returns null.
 */
package com.gallenex.app.ui.viewmodel;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ViewfinderViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static ViewfinderViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(ViewfinderViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final ViewfinderViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ViewfinderViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
