/*
 * Builds CameraViewModel objects for Dagger. It takes a photo repository and a test-shot
 * repository from their providers and passes them to the view model's constructor.
 */
package com.gallenex.app.ui.viewmodel;

import com.gallenex.app.data.repository.PhotoRepository;
import com.gallenex.app.data.repository.TestShotRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CameraViewModel_Factory implements Factory<CameraViewModel> {
  private final Provider<PhotoRepository> photoRepositoryProvider;

  private final Provider<TestShotRepository> testShotRepositoryProvider;

  public CameraViewModel_Factory(Provider<PhotoRepository> photoRepositoryProvider,
      Provider<TestShotRepository> testShotRepositoryProvider) {
    this.photoRepositoryProvider = photoRepositoryProvider;
    this.testShotRepositoryProvider = testShotRepositoryProvider;
  }

  @Override
  public CameraViewModel get() {
    // The providers are read on each call, so every get produces a new view model. Whether the
    // repositories are shared depends on their providers.
    return newInstance(photoRepositoryProvider.get(), testShotRepositoryProvider.get());
  }

  public static CameraViewModel_Factory create(Provider<PhotoRepository> photoRepositoryProvider,
      Provider<TestShotRepository> testShotRepositoryProvider) {
    return new CameraViewModel_Factory(photoRepositoryProvider, testShotRepositoryProvider);
  }

  /**
   * Static path that skips the providers, for callers that already hold both repositories.
   */
  public static CameraViewModel newInstance(PhotoRepository photoRepository,
      TestShotRepository testShotRepository) {
    return new CameraViewModel(photoRepository, testShotRepository);
  }
}
