/*
 * Registers DslrWarningsViewModel with Hilt's view-model map. One module binds the class into a
 * map of ViewModel entries keyed by a string naming the class, and the other module adds that same
 * string to the key set.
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

public final class DslrWarningsViewModel_HiltModules {
  private DslrWarningsViewModel_HiltModules() {}

  @Module
  public abstract static class BindsModule {
    private BindsModule() {}

    @Binds
    @IntoMap
    @HiltViewModelMap
    @StringKey("com.gallenex.app.ui.viewmodel.DslrWarningsViewModel")
    public abstract ViewModel binds(DslrWarningsViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {}

    @Provides
    @IntoSet
    @HiltViewModelMap.KeySet
    public static String provide() {
      // This must equal the StringKey above character for character, or the key set and the map
      // entry will not match.
      return "com.gallenex.app.ui.viewmodel.DslrWarningsViewModel";
    }
  }
}
