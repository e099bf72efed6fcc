/*
 * Supplies UploadQueueManager through the module method provideUploadQueueManager on
 * AppModule.INSTANCE, combining four dependencies: a Context, FirebaseStorage, PhotoRepository and
 * R2UploadService. create wraps the four providers in a new factory. Each get resolves them and
 * passes them to the static provideUploadQueueManager, which forwards them to the module and
 * rejects a null result.
 */
package com.gallenex.app.di;

import android.content.Context;

import com.google.firebase.storage.FirebaseStorage;
import com.gallenex.app.data.repository.PhotoRepository;
import com.gallenex.app.upload.R2UploadService;
import com.gallenex.app.upload.UploadQueueManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideUploadQueueManagerFactory implements Factory<UploadQueueManager> {
  private final Provider<Context> contextProvider;

  private final Provider<FirebaseStorage> storageProvider;

  private final Provider<PhotoRepository> photoRepositoryProvider;

  private final Provider<R2UploadService> r2UploadServiceProvider;

  public AppModule_ProvideUploadQueueManagerFactory(Provider<Context> contextProvider,
      Provider<FirebaseStorage> storageProvider,
      Provider<PhotoRepository> photoRepositoryProvider,
      Provider<R2UploadService> r2UploadServiceProvider) {
    this.contextProvider = contextProvider;
    this.storageProvider = storageProvider;
    this.photoRepositoryProvider = photoRepositoryProvider;
    this.r2UploadServiceProvider = r2UploadServiceProvider;
  }

  @Override
  public UploadQueueManager get() {
    // Providers are resolved left to right, so Context comes first and R2UploadService last. If
    // resolving PhotoRepository fails, for example because one of its own dependencies throws,
    // R2UploadService is never requested and no manager is built.
    return provideUploadQueueManager(contextProvider.get(), storageProvider.get(), photoRepositoryProvider.get(), r2UploadServiceProvider.get());
  }

  public static AppModule_ProvideUploadQueueManagerFactory create(
      Provider<Context> contextProvider, Provider<FirebaseStorage> storageProvider,
      Provider<PhotoRepository> photoRepositoryProvider,
      Provider<R2UploadService> r2UploadServiceProvider) {
    return new AppModule_ProvideUploadQueueManagerFactory(contextProvider, storageProvider, photoRepositoryProvider, r2UploadServiceProvider);
  }

  public static UploadQueueManager provideUploadQueueManager(Context context,
      FirebaseStorage storage, PhotoRepository photoRepository, R2UploadService r2UploadService) {
    // checkNotNullFromProvides throws a NullPointerException if the module returns null, so any
    // UploadQueueManager handed out by this factory is non-null. Whether repeated calls share one
    // manager depends on the module method.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideUploadQueueManager(context, storage, photoRepository, r2UploadService));
  }
}
