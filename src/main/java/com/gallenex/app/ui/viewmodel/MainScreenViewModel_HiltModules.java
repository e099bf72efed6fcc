/*
 * Registers MainScreenViewModel with Hilt's view model lookup in two halves. BindsModule puts the
 * instance into a ViewModel map keyed by its qualified class name. KeyModule adds that same name
 * to the key set. The two strings must stay identical, because set entries and map keys are
 * matched by name.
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

public final class MainScreenViewModel_HiltModules {
  private MainScreenViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @StringKey("com.gallenex.app.ui.viewmodel.MainScreenViewModel")
    public abstract ViewModel binds(MainScreenViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    @HiltViewModelMap.KeySet
    public static String provide() {
      return "com.gallenex.app.ui.viewmodel.MainScreenViewModel";
    }
  }
}
