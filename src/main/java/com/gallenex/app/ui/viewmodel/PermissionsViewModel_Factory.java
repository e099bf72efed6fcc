/*
 * Builds PermissionsViewModel from a single DslrCaptureManager provider. get resolves the provider
 * on every call and passes the result to newInstance, which calls the constructor directly. create
 * only wraps the factory constructor.
 */
package com.gallenex.app.ui.viewmodel;

import com.gallenex.app.camera.DslrCaptureManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PermissionsViewModel_Factory implements Factory<PermissionsViewModel> {
  private final Provider<DslrCaptureManager> dslrCaptureManagerProvider;

  public PermissionsViewModel_Factory(Provider<DslrCaptureManager> dslrCaptureManagerProvider) {
    this.dslrCaptureManagerProvider = dslrCaptureManagerProvider;
  }

  /**
   * No caching: each call yields a new view model, using whatever manager the provider returns at
   * that moment.
   */
  @Override
  public PermissionsViewModel get() {
    return newInstance(dslrCaptureManagerProvider.get());
  }

  public static PermissionsViewModel_Factory create(
      Provider<DslrCaptureManager> dslrCaptureManagerProvider) {
    return new PermissionsViewModel_Factory(dslrCaptureManagerProvider);
  }

  public static PermissionsViewModel newInstance(DslrCaptureManager dslrCaptureManager) {
    return new PermissionsViewModel(dslrCaptureManager);
  }
}
