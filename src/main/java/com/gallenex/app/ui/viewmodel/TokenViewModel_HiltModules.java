/*
 * Registers TokenViewModel with Hilt's view model lookup. BindsModule puts the instance into a
 * ViewModel map keyed by its qualified class name, and KeyModule contributes that same name to the
 * key set. The two strings must stay identical, because entries are matched by name.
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

public final class TokenViewModel_HiltModules {
  private TokenViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @StringKey("com.gallenex.app.ui.viewmodel.TokenViewModel")
    public abstract ViewModel binds(TokenViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    @HiltViewModelMap.KeySet
    public static String provide() {
      return "com.gallenex.app.ui.viewmodel.TokenViewModel";
    }
  }
}
