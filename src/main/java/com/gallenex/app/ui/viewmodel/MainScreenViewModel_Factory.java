/*
 * Builds MainScreenViewModel instances from six providers held for the factory's lifetime. create
 * only wraps the constructor. get pulls one value from every provider at call time and passes them
 * to newInstance. newInstance calls the view model constructor directly, so it also works where no
 * providers exist.
 */
package com.gallenex.app.ui.viewmodel;

import android.content.Context;

import com.gallenex.app.data.repository.CameraRepository;
import com.gallenex.app.data.repository.ConfigRepository;
import com.gallenex.app.data.repository.TimerRepository;
import com.gallenex.app.data.repository.TokenRepository;
import com.gallenex.app.lifecycle.AppLifecycleObserver;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MainScreenViewModel_Factory implements Factory<MainScreenViewModel> {
  /**
   * The providers are stored rather than resolved, so no repository, observer or context is
   * fetched until get runs; each one feeds exactly one constructor argument.
   */
  private final Provider<TimerRepository> timerRepositoryProvider;

  private final Provider<TokenRepository> tokenRepositoryProvider;

  private final Provider<ConfigRepository> configRepositoryProvider;

  private final Provider<CameraRepository> cameraRepositoryProvider;

  private final Provider<AppLifecycleObserver> appLifecycleObserverProvider;

  private final Provider<Context> contextProvider;

  public MainScreenViewModel_Factory(Provider<TimerRepository> timerRepositoryProvider,
      Provider<TokenRepository> tokenRepositoryProvider,
      Provider<ConfigRepository> configRepositoryProvider,
      Provider<CameraRepository> cameraRepositoryProvider,
      Provider<AppLifecycleObserver> appLifecycleObserverProvider,
      Provider<Context> contextProvider) {
    this.timerRepositoryProvider = timerRepositoryProvider;
    this.tokenRepositoryProvider = tokenRepositoryProvider;
    this.configRepositoryProvider = configRepositoryProvider;
    this.cameraRepositoryProvider = cameraRepositoryProvider;
    this.appLifecycleObserverProvider = appLifecycleObserverProvider;
    this.contextProvider = contextProvider;
  }

  /**
   * There is no caching here: each call resolves every provider again and builds a new view model.
   * Whether the repositories are shared between view models depends on how their own providers are
   * bound. Providers are called in argument order, timer first and context last.
   */
  @Override
  public MainScreenViewModel get() {
    return newInstance(timerRepositoryProvider.get(), tokenRepositoryProvider.get(), configRepositoryProvider.get(), cameraRepositoryProvider.get(), appLifecycleObserverProvider.get(), contextProvider.get());
  }

  /**
   * Static entry point that forwards to the constructor; two calls give two separate factories.
   */
  public static MainScreenViewModel_Factory create(
      Provider<TimerRepository> timerRepositoryProvider,
      Provider<TokenRepository> tokenRepositoryProvider,
      Provider<ConfigRepository> configRepositoryProvider,
      Provider<CameraRepository> cameraRepositoryProvider,
      Provider<AppLifecycleObserver> appLifecycleObserverProvider,
      Provider<Context> contextProvider) {
    return new MainScreenViewModel_Factory(timerRepositoryProvider, tokenRepositoryProvider, configRepositoryProvider, cameraRepositoryProvider, appLifecycleObserverProvider, contextProvider);
  }

  /**
   * Values are passed by position, so this order must match MainScreenViewModel's constructor.
   */
  public static MainScreenViewModel newInstance(TimerRepository timerRepository,
      TokenRepository tokenRepository, ConfigRepository configRepository,
      CameraRepository cameraRepository, AppLifecycleObserver appLifecycleObserver,
      Context context) {
    return new MainScreenViewModel(timerRepository, tokenRepository, configRepository, cameraRepository, appLifecycleObserver, context);
  }
}
