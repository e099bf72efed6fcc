/*
 * Supplies R2UploadService from the module's no-argument provideR2UploadService and rejects a null
 * result. Because the factory holds no state, create always returns one shared instance from
 * InstanceHolder, which the JVM initializes on first use. Each get still calls the module method
 * again.
 */
package com.gallenex.app.di;

import com.gallenex.app.upload.R2UploadService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideR2UploadServiceFactory implements Factory<R2UploadService> {
  @Override
  public R2UploadService get() {
    return provideR2UploadService();
  }

  public static AppModule_ProvideR2UploadServiceFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static R2UploadService provideR2UploadService() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideR2UploadService());
  }

  private static final class InstanceHolder {
    private static final AppModule_ProvideR2UploadServiceFactory INSTANCE = new AppModule_ProvideR2UploadServiceFactory();
  }
}
