/*
 * Builds ViewfinderViewModel from a single CameraRepository provider. get resolves the provider on
 * each call and passes the result to newInstance, which calls the constructor directly. create
 * only wraps the factory constructor.
 */
package com.gallenex.app.ui.viewmodel;

import com.gallenex.app.data.repository.CameraRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ViewfinderViewModel_Factory implements Factory<ViewfinderViewModel> {
  private final Provider<CameraRepository> cameraRepositoryProvider;

  public ViewfinderViewModel_Factory(Provider<CameraRepository> cameraRepositoryProvider) {
    this.cameraRepositoryProvider = cameraRepositoryProvider;
  }

  /**
   * Nothing is cached, so each call constructs a fresh view model around the repository the
   * provider returns then.
   */
  @Override
  public ViewfinderViewModel get() {
    return newInstance(cameraRepositoryProvider.get());
  }

  public static ViewfinderViewModel_Factory create(
      Provider<CameraRepository> cameraRepositoryProvider) {
    return new ViewfinderViewModel_Factory(cameraRepositoryProvider);
  }

  public static ViewfinderViewModel newInstance(CameraRepository cameraRepository) {
    return new ViewfinderViewModel(cameraRepository);
  }
}
