/*
 * Registers PermissionsViewModel with Hilt's view model lookup. BindsModule places the instance
 * into a ViewModel map keyed by its qualified class name, and KeyModule adds that same name to the
 * key set. Both strings must match exactly, since set entries and map keys are paired by name.
 */
package com.gallenex.app.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class PermissionsViewModel_HiltModules {
  private PermissionsViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @StringKey("com.gallenex.app.ui.viewmodel.PermissionsViewModel")
    public abstract ViewModel binds(PermissionsViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    @HiltViewModelMap.KeySet
    public static String provide() {
      return "com.gallenex.app.ui.viewmodel.PermissionsViewModel";
    }
  }
}
