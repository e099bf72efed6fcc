/*
 * Builds DslrCaptureManager instances for the dependency graph from a Context provider and an
 * UpdateRecoveryHelper provider. The static create method wraps both providers in a new factory.
 * Each get call resolves them in argument order and passes the values to newInstance, which runs
 * the constructor. Callers that already hold both values can call newInstance directly and skip
 * the providers.
 */
package com.gallenex.app.camera;

import android.content.Context;

import com.gallenex.app.util.UpdateRecoveryHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DslrCaptureManager_Factory implements Factory<DslrCaptureManager> {
  private final Provider<Context> contextProvider;

  private final Provider<UpdateRecoveryHelper> updateRecoveryHelperProvider;

  public DslrCaptureManager_Factory(Provider<Context> contextProvider,
      Provider<UpdateRecoveryHelper> updateRecoveryHelperProvider) {
    this.contextProvider = contextProvider;
    this.updateRecoveryHelperProvider = updateRecoveryHelperProvider;
  }

  @Override
  public DslrCaptureManager get() {
    return newInstance(contextProvider.get(), updateRecoveryHelperProvider.get());
  }

  public static DslrCaptureManager_Factory create(Provider<Context> contextProvider,
      Provider<UpdateRecoveryHelper> updateRecoveryHelperProvider) {
    return new DslrCaptureManager_Factory(contextProvider, updateRecoveryHelperProvider);
  }

  public static DslrCaptureManager newInstance(Context context,
      UpdateRecoveryHelper updateRecoveryHelper) {
    return new DslrCaptureManager(context, updateRecoveryHelper);
  }
}
