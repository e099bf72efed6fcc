/*
 * Sets MainActivity's token repository and DSLR capture manager fields after the activity object
 * exists. Each value is fetched from its Provider when injectMembers runs and assigned through a
 * public static setter that writes the field directly.
 */
package com.gallenex.app.ui;

import com.gallenex.app.camera.DslrCaptureManager;
import com.gallenex.app.data.repository.TokenRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<TokenRepository> tokenRepositoryProvider;

  private final Provider<DslrCaptureManager> dslrCaptureManagerProvider;

  public MainActivity_MembersInjector(Provider<TokenRepository> tokenRepositoryProvider,
      Provider<DslrCaptureManager> dslrCaptureManagerProvider) {
    this.tokenRepositoryProvider = tokenRepositoryProvider;
    this.dslrCaptureManagerProvider = dslrCaptureManagerProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<TokenRepository> tokenRepositoryProvider,
      Provider<DslrCaptureManager> dslrCaptureManagerProvider) {
    return new MainActivity_MembersInjector(tokenRepositoryProvider, dslrCaptureManagerProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // The token repository is written before the capture manager, so if the second provider
    // throws, the first field stays set.
    injectTokenRepository(instance, tokenRepositoryProvider.get());
    injectDslrCaptureManager(instance, dslrCaptureManagerProvider.get());
  }

  /**
   * Plain field write with no null check. The field must not be private for this access from the
   * same package to compile.
   */
  public static void injectTokenRepository(MainActivity instance,
      TokenRepository tokenRepository) {
    instance.tokenRepository = tokenRepository;
  }

  public static void injectDslrCaptureManager(MainActivity instance,
      DslrCaptureManager dslrCaptureManager) {
    instance.dslrCaptureManager = dslrCaptureManager;
  }
}
