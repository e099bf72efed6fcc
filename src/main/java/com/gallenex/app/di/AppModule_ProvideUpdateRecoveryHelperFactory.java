/*
 * Supplies UpdateRecoveryHelper by resolving a Context provider on each get and passing the value
 * to the module's provideUpdateRecoveryHelper on AppModule.INSTANCE. checkNotNullFromProvides
 * turns a null result into an immediate NullPointerException. The DSLR capture manager factories
 * ask for this helper as a dependency.
 */
package com.gallenex.app.di;

import android.content.Context;

import com.gallenex.app.util.UpdateRecoveryHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideUpdateRecoveryHelperFactory implements Factory<UpdateRecoveryHelper> {
  private final Provider<Context> contextProvider;

  public AppModule_ProvideUpdateRecoveryHelperFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public UpdateRecoveryHelper get() {
    return provideUpdateRecoveryHelper(contextProvider.get());
  }

  public static AppModule_ProvideUpdateRecoveryHelperFactory create(
      Provider<Context> contextProvider) {
    return new AppModule_ProvideUpdateRecoveryHelperFactory(contextProvider);
  }

  public static UpdateRecoveryHelper provideUpdateRecoveryHelper(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideUpdateRecoveryHelper(context));
  }
}
