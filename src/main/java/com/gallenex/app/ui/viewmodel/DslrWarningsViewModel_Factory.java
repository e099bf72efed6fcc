/*
 * Builds DslrWarningsViewModel objects for Dagger, each from a DslrCaptureManager fetched from its
 * provider when get runs.
 */
package com.gallenex.app.ui.viewmodel;

import com.gallenex.app.camera.DslrCaptureManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DslrWarningsViewModel_Factory implements Factory<DslrWarningsViewModel> {
  private final Provider<DslrCaptureManager> dslrCaptureManagerProvider;

  public DslrWarningsViewModel_Factory(Provider<DslrCaptureManager> dslrCaptureManagerProvider) {
    this.dslrCaptureManagerProvider = dslrCaptureManagerProvider;
  }

  @Override
  public DslrWarningsViewModel get() {
    // Every call creates a new view model. Whether the capture manager is shared is decided by its
    // provider, not by this factory.
    return newInstance(dslrCaptureManagerProvider.get());
  }

  public static DslrWarningsViewModel_Factory create(
      Provider<DslrCaptureManager> dslrCaptureManagerProvider) {
    return new DslrWarningsViewModel_Factory(dslrCaptureManagerProvider);
  }

  /**
   * Skips the provider, for callers that already hold a manager.
   */
  public static DslrWarningsViewModel newInstance(DslrCaptureManager dslrCaptureManager) {
    return new DslrWarningsViewModel(dslrCaptureManager);
  }
}
