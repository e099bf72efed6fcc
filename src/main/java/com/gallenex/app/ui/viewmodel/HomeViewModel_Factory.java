/*
 * Builds HomeViewModel objects for Dagger from eight dependencies: timer, token, config and camera
 * repositories, the upload queue manager, the DSLR capture manager, the test-shot repository and
 * an Android Context. The factory keeps one Provider for each and resolves them only when get is
 * called. It then passes the values by position to the view model's constructor through
 * newInstance. create and the constructor take the same eight providers in the same order.
 */
package com.gallenex.app.ui.viewmodel;

import android.content.Context;

import com.gallenex.app.camera.DslrCaptureManager;
import com.gallenex.app.data.repository.CameraRepository;
import com.gallenex.app.data.repository.ConfigRepository;
import com.gallenex.app.data.repository.TestShotRepository;
import com.gallenex.app.data.repository.TimerRepository;
import com.gallenex.app.data.repository.TokenRepository;
import com.gallenex.app.upload.UploadQueueManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  /**
   * The stored providers are final and are not called while the factory is constructed. Only get
   * resolves them.
   */
  private final Provider<TimerRepository> timerRepositoryProvider;

  private final Provider<TokenRepository> tokenRepositoryProvider;

  private final Provider<ConfigRepository> configRepositoryProvider;

  private final Provider<CameraRepository> cameraRepositoryProvider;

  private final Provider<UploadQueueManager> uploadQueueManagerProvider;

  private final Provider<DslrCaptureManager> dslrCaptureManagerProvider;

  private final Provider<TestShotRepository> testShotRepositoryProvider;

  /**
   * The Context comes from its own provider like the other dependencies. Which Context it is
   * depends on that binding, not on this factory.
   */
  private final Provider<Context> contextProvider;

  public HomeViewModel_Factory(Provider<TimerRepository> timerRepositoryProvider,
      Provider<TokenRepository> tokenRepositoryProvider,
      Provider<ConfigRepository> configRepositoryProvider,
      Provider<CameraRepository> cameraRepositoryProvider,
      Provider<UploadQueueManager> uploadQueueManagerProvider,
      Provider<DslrCaptureManager> dslrCaptureManagerProvider,
      Provider<TestShotRepository> testShotRepositoryProvider, Provider<Context> contextProvider) {
    this.timerRepositoryProvider = timerRepositoryProvider;
    this.tokenRepositoryProvider = tokenRepositoryProvider;
    this.configRepositoryProvider = configRepositoryProvider;
    this.cameraRepositoryProvider = cameraRepositoryProvider;
    this.uploadQueueManagerProvider = uploadQueueManagerProvider;
    this.dslrCaptureManagerProvider = dslrCaptureManagerProvider;
    this.testShotRepositoryProvider = testShotRepositoryProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public HomeViewModel get() {
    // All eight providers are called in argument order on every get, so each call yields a new
    // HomeViewModel. If one provider throws, the ones before it have already been called and no
    // view model is built.
    return newInstance(timerRepositoryProvider.get(), tokenRepositoryProvider.get(), configRepositoryProvider.get(), cameraRepositoryProvider.get(), uploadQueueManagerProvider.get(), dslrCaptureManagerProvider.get(), testShotRepositoryProvider.get(), contextProvider.get());
  }

  public static HomeViewModel_Factory create(Provider<TimerRepository> timerRepositoryProvider,
      Provider<TokenRepository> tokenRepositoryProvider,
      Provider<ConfigRepository> configRepositoryProvider,
      Provider<CameraRepository> cameraRepositoryProvider,
      Provider<UploadQueueManager> uploadQueueManagerProvider,
      Provider<DslrCaptureManager> dslrCaptureManagerProvider,
      Provider<TestShotRepository> testShotRepositoryProvider, Provider<Context> contextProvider) {
    return new HomeViewModel_Factory(timerRepositoryProvider, tokenRepositoryProvider, configRepositoryProvider, cameraRepositoryProvider, uploadQueueManagerProvider, dslrCaptureManagerProvider, testShotRepositoryProvider, contextProvider);
  }

  /**
   * Hands the values to the view model's constructor by position. All eight parameters have
   * distinct types, so a reordered call fails to compile instead of passing the wrong dependency.
   */
  public static HomeViewModel newInstance(TimerRepository timerRepository,
      TokenRepository tokenRepository, ConfigRepository configRepository,
      CameraRepository cameraRepository, UploadQueueManager uploadQueueManager,
      DslrCaptureManager dslrCaptureManager, TestShotRepository testShotRepository,
      Context context) {
    return new HomeViewModel(timerRepository, tokenRepository, configRepository, cameraRepository, uploadQueueManager, dslrCaptureManager, testShotRepository, context);
  }
}
