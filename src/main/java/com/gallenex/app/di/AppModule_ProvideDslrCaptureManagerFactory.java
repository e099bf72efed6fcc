/*
 * Supplies DslrCaptureManager through the module method provideDslrCaptureManager on
 * AppModule.INSTANCE, so whatever that method builds or reuses is what get returns. create wraps a
 * Context provider and an UpdateRecoveryHelper provider. Each get resolves them in that order and
 * passes them to the static provideDslrCaptureManager.
 */
package com.gallenex.app.di;

import android.content.Context;

import com.gallenex.app.camera.DslrCaptureManager;
import com.gallenex.app.util.UpdateRecoveryHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideDslrCaptureManagerFactory implements Factory<DslrCaptureManager> {
  private final Provider<Context> contextProvider;

  private final Provider<UpdateRecoveryHelper> updateRecoveryHelperProvider;

  public AppModule_ProvideDslrCaptureManagerFactory(Provider<Context> contextProvider,
      Provider<UpdateRecoveryHelper> updateRecoveryHelperProvider) {
    this.contextProvider = contextProvider;
    this.updateRecoveryHelperProvider = updateRecoveryHelperProvider;
  }

  @Override
  public DslrCaptureManager get() {
    return provideDslrCaptureManager(contextProvider.get(), updateRecoveryHelperProvider.get());
  }

  public static AppModule_ProvideDslrCaptureManagerFactory create(
      Provider<Context> contextProvider,
      Provider<UpdateRecoveryHelper> updateRecoveryHelperProvider) {
    return new AppModule_ProvideDslrCaptureManagerFactory(contextProvider, updateRecoveryHelperProvider);
  }

  public static DslrCaptureManager provideDslrCaptureManager(Context context,
      UpdateRecoveryHelper updateRecoveryHelper) {
    // The module's result passes through checkNotNullFromProvides, which throws a
    // NullPointerException if the module method returned null. A null capture manager therefore
    // fails inside get instead of reaching the classes that depend on it.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideDslrCaptureManager(context, updateRecoveryHelper));
  }
}
