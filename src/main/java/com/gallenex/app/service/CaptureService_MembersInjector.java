/*
 * Fills the thirteen dependency fields of a CaptureService that already exists. The injector keeps
 * one Provider per dependency. injectMembers asks each provider for a value and passes it to a
 * matching static setter that writes the field directly, so those fields must not be private.
 * Because injection takes an existing instance, the service cannot rely on these fields inside its
 * own constructor. The setters are public and static, so a single field can also be set without
 * building the whole injector.
 */
package com.gallenex.app.service;

import com.google.firebase.storage.FirebaseStorage;
import com.gallenex.app.camera.DslrCaptureManager;
import com.gallenex.app.data.repository.CameraRepository;
import com.gallenex.app.data.repository.ConfigRepository;
import com.gallenex.app.data.repository.PhotoRepository;
import com.gallenex.app.data.repository.TestShotRepository;
import com.gallenex.app.data.repository.TestSuiteRepository;
import com.gallenex.app.data.repository.TimerRepository;
import com.gallenex.app.data.repository.TokenRepository;
import com.gallenex.app.lifecycle.AppLifecycleObserver;
import com.gallenex.app.logging.RemoteLogger;
import com.gallenex.app.upload.UploadQueueManager;
import com.gallenex.app.util.UpdateRecoveryHelper;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CaptureService_MembersInjector implements MembersInjector<CaptureService> {
  /**
   * Providers are stored unresolved: building the injector calls none of them, and values are
   * fetched only in injectMembers.
   */
  private final Provider<TimerRepository> timerRepositoryProvider;

  private final Provider<TokenRepository> tokenRepositoryProvider;

  private final Provider<TestShotRepository> testShotRepositoryProvider;

  private final Provider<TestSuiteRepository> testSuiteRepositoryProvider;

  private final Provider<CameraRepository> cameraRepositoryProvider;

  private final Provider<ConfigRepository> configRepositoryProvider;

  private final Provider<PhotoRepository> photoRepositoryProvider;

  private final Provider<FirebaseStorage> storageProvider;

  private final Provider<AppLifecycleObserver> appLifecycleObserverProvider;

  private final Provider<UploadQueueManager> uploadQueueManagerProvider;

  private final Provider<DslrCaptureManager> dslrCaptureManagerProvider;

  private final Provider<RemoteLogger> remoteLoggerProvider;

  private final Provider<UpdateRecoveryHelper> updateRecoveryHelperProvider;

  /**
   * Each of the thirteen parameters has a distinct generic type, so passing providers in the wrong
   * order fails to compile instead of wiring a field to the wrong dependency. The constructor only
   * stores them.
   */
  public CaptureService_MembersInjector(Provider<TimerRepository> timerRepositoryProvider,
      Provider<TokenRepository> tokenRepositoryProvider,
      Provider<TestShotRepository> testShotRepositoryProvider,
      Provider<TestSuiteRepository> testSuiteRepositoryProvider,
      Provider<CameraRepository> cameraRepositoryProvider,
      Provider<ConfigRepository> configRepositoryProvider,
      Provider<PhotoRepository> photoRepositoryProvider,
      Provider<FirebaseStorage> storageProvider,
      Provider<AppLifecycleObserver> appLifecycleObserverProvider,
      Provider<UploadQueueManager> uploadQueueManagerProvider,
      Provider<DslrCaptureManager> dslrCaptureManagerProvider,
      Provider<RemoteLogger> remoteLoggerProvider,
      Provider<UpdateRecoveryHelper> updateRecoveryHelperProvider) {
    // The fields are final, so the set of providers is fixed for the life of this injector.
    this.timerRepositoryProvider = timerRepositoryProvider;
    this.tokenRepositoryProvider = tokenRepositoryProvider;
    this.testShotRepositoryProvider = testShotRepositoryProvider;
    this.testSuiteRepositoryProvider = testSuiteRepositoryProvider;
    this.cameraRepositoryProvider = cameraRepositoryProvider;
    this.configRepositoryProvider = configRepositoryProvider;
    this.photoRepositoryProvider = photoRepositoryProvider;
    this.storageProvider = storageProvider;
    this.appLifecycleObserverProvider = appLifecycleObserverProvider;
    this.uploadQueueManagerProvider = uploadQueueManagerProvider;
    this.dslrCaptureManagerProvider = dslrCaptureManagerProvider;
    this.remoteLoggerProvider = remoteLoggerProvider;
    this.updateRecoveryHelperProvider = updateRecoveryHelperProvider;
  }

  /**
   * Returns the injector typed as MembersInjector<CaptureService>. It takes the same thirteen
   * providers in the same order as the constructor and caches nothing, so every call yields a new
   * injector.
   */
  public static MembersInjector<CaptureService> create(
      Provider<TimerRepository> timerRepositoryProvider,
      Provider<TokenRepository> tokenRepositoryProvider,
      Provider<TestShotRepository> testShotRepositoryProvider,
      Provider<TestSuiteRepository> testSuiteRepositoryProvider,
      Provider<CameraRepository> cameraRepositoryProvider,
      Provider<ConfigRepository> configRepositoryProvider,
      Provider<PhotoRepository> photoRepositoryProvider,
      Provider<FirebaseStorage> storageProvider,
      Provider<AppLifecycleObserver> appLifecycleObserverProvider,
      Provider<UploadQueueManager> uploadQueueManagerProvider,
      Provider<DslrCaptureManager> dslrCaptureManagerProvider,
      Provider<RemoteLogger> remoteLoggerProvider,
      Provider<UpdateRecoveryHelper> updateRecoveryHelperProvider) {
    // Arguments are forwarded by position. Adding a dependency means extending this list, the
    // constructor and injectMembers in the same order.
    return new CaptureService_MembersInjector(timerRepositoryProvider, tokenRepositoryProvider, testShotRepositoryProvider, testSuiteRepositoryProvider, cameraRepositoryProvider, configRepositoryProvider, photoRepositoryProvider, storageProvider, appLifecycleObserverProvider, uploadQueueManagerProvider, dslrCaptureManagerProvider, remoteLoggerProvider, updateRecoveryHelperProvider);
  }

  /**
   * Resolves each provider once per call and assigns the results in declaration order. Calling it
   * twice on one service fetches every dependency again and overwrites the fields. If a provider
   * throws, the fields before it are already set and the ones after it are left untouched.
   */
  @Override
  public void injectMembers(CaptureService instance) {
    injectTimerRepository(instance, timerRepositoryProvider.get());
    injectTokenRepository(instance, tokenRepositoryProvider.get());
    injectTestShotRepository(instance, testShotRepositoryProvider.get());
    injectTestSuiteRepository(instance, testSuiteRepositoryProvider.get());
    injectCameraRepository(instance, cameraRepositoryProvider.get());
    injectConfigRepository(instance, configRepositoryProvider.get());
    injectPhotoRepository(instance, photoRepositoryProvider.get());
    injectStorage(instance, storageProvider.get());
    injectAppLifecycleObserver(instance, appLifecycleObserverProvider.get());
    injectUploadQueueManager(instance, uploadQueueManagerProvider.get());
    injectDslrCaptureManager(instance, dslrCaptureManagerProvider.get());
    injectRemoteLogger(instance, remoteLoggerProvider.get());
    injectUpdateRecoveryHelper(instance, updateRecoveryHelperProvider.get());
  }

  /**
   * Each static setter below is a plain field write with no null check, so a provider that returns
   * null leaves that field null.
   */
  public static void injectTimerRepository(CaptureService instance,
      TimerRepository timerRepository) {
    instance.timerRepository = timerRepository;
  }

  public static void injectTokenRepository(CaptureService instance,
      TokenRepository tokenRepository) {
    instance.tokenRepository = tokenRepository;
  }

  public static void injectTestShotRepository(CaptureService instance,
      TestShotRepository testShotRepository) {
    instance.testShotRepository = testShotRepository;
  }

  public static void injectTestSuiteRepository(CaptureService instance,
      TestSuiteRepository testSuiteRepository) {
    instance.testSuiteRepository = testSuiteRepository;
  }

  public static void injectCameraRepository(CaptureService instance,
      CameraRepository cameraRepository) {
    instance.cameraRepository = cameraRepository;
  }

  public static void injectConfigRepository(CaptureService instance,
      ConfigRepository configRepository) {
    instance.configRepository = configRepository;
  }

  public static void injectPhotoRepository(CaptureService instance,
      PhotoRepository photoRepository) {
    instance.photoRepository = photoRepository;
  }

  /**
   * The setter is named after the field storage, not after its FirebaseStorage type.
   */
  public static void injectStorage(CaptureService instance, FirebaseStorage storage) {
    instance.storage = storage;
  }

  public static void injectAppLifecycleObserver(CaptureService instance,
      AppLifecycleObserver appLifecycleObserver) {
    instance.appLifecycleObserver = appLifecycleObserver;
  }

  public static void injectUploadQueueManager(CaptureService instance,
      UploadQueueManager uploadQueueManager) {
    instance.uploadQueueManager = uploadQueueManager;
  }

  public static void injectDslrCaptureManager(CaptureService instance,
      DslrCaptureManager dslrCaptureManager) {
    instance.dslrCaptureManager = dslrCaptureManager;
  }

  public static void injectRemoteLogger(CaptureService instance, RemoteLogger remoteLogger) {
    instance.remoteLogger = remoteLogger;
  }

  public static void injectUpdateRecoveryHelper(CaptureService instance,
      UpdateRecoveryHelper updateRecoveryHelper) {
    // Last of the thirteen setters. injectMembers calls it after all the others, so
    // updateRecoveryHelper is the final field written during injection.
    instance.updateRecoveryHelper = updateRecoveryHelper;
  }
}
