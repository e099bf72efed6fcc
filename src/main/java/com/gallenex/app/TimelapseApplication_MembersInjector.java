/*
 * Fills three fields of a TimelapseApplication from providers. injectMembers asks each provider
 * for a value and passes it to a static helper that assigns the matching field directly.
 */
package com.gallenex.app;

import com.gallenex.app.lifecycle.AppLifecycleObserver;
import com.gallenex.app.logging.RemoteLogger;
import com.gallenex.app.util.UpdateRecoveryHelper;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TimelapseApplication_MembersInjector implements MembersInjector<TimelapseApplication> {
  /**
   * Providers are kept, not values, so each injectMembers call fetches fresh instances unless the
   * binding is scoped.
   */
  private final Provider<AppLifecycleObserver> appLifecycleObserverProvider;

  private final Provider<RemoteLogger> remoteLoggerProvider;

  private final Provider<UpdateRecoveryHelper> updateRecoveryHelperProvider;

  public TimelapseApplication_MembersInjector(
      Provider<AppLifecycleObserver> appLifecycleObserverProvider,
      Provider<RemoteLogger> remoteLoggerProvider,
      Provider<UpdateRecoveryHelper> updateRecoveryHelperProvider) {
    this.appLifecycleObserverProvider = appLifecycleObserverProvider;
    this.remoteLoggerProvider = remoteLoggerProvider;
    this.updateRecoveryHelperProvider = updateRecoveryHelperProvider;
  }

  /**
   * Static factory that only forwards its three providers to the constructor.
   */
  public static MembersInjector<TimelapseApplication> create(
      Provider<AppLifecycleObserver> appLifecycleObserverProvider,
      Provider<RemoteLogger> remoteLoggerProvider,
      Provider<UpdateRecoveryHelper> updateRecoveryHelperProvider) {
    return new TimelapseApplication_MembersInjector(appLifecycleObserverProvider, remoteLoggerProvider, updateRecoveryHelperProvider);
  }

  /**
   * Fields are set in order observer, logger, helper; if a provider's get throws, the later fields
   * stay unassigned.
   */
  @Override
  public void injectMembers(TimelapseApplication instance) {
    injectAppLifecycleObserver(instance, appLifecycleObserverProvider.get());
    injectRemoteLogger(instance, remoteLoggerProvider.get());
    injectUpdateRecoveryHelper(instance, updateRecoveryHelperProvider.get());
  }

  /**
   * Static helpers write the fields directly, so they can also set a value without going through a
   * provider.
   */
  public static void injectAppLifecycleObserver(TimelapseApplication instance,
      AppLifecycleObserver appLifecycleObserver) {
    instance.appLifecycleObserver = appLifecycleObserver;
  }

  public static void injectRemoteLogger(TimelapseApplication instance, RemoteLogger remoteLogger) {
    instance.remoteLogger = remoteLogger;
  }

  public static void injectUpdateRecoveryHelper(TimelapseApplication instance,
      UpdateRecoveryHelper updateRecoveryHelper) {
    instance.updateRecoveryHelper = updateRecoveryHelper;
  }
}
