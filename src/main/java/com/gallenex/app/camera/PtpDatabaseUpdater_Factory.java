/*
 * Supplies PtpDatabaseUpdater instances. Each get resolves the stored Context provider and hands
 * the value to newInstance, which always calls the one-argument constructor, so every get returns
 * a fresh updater; create is the static way to wrap a provider.
 */
package com.gallenex.app.camera;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PtpDatabaseUpdater_Factory implements Factory<PtpDatabaseUpdater> {
  private final Provider<Context> contextProvider;

  public PtpDatabaseUpdater_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PtpDatabaseUpdater get() {
    return newInstance(contextProvider.get());
  }

  public static PtpDatabaseUpdater_Factory create(Provider<Context> contextProvider) {
    return new PtpDatabaseUpdater_Factory(contextProvider);
  }

  public static PtpDatabaseUpdater newInstance(Context context) {
    return new PtpDatabaseUpdater(context);
  }
}
