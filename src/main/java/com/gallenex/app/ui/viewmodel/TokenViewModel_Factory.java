/*
 * Builds TokenViewModel from a Context provider and a TokenRepository provider. get resolves both
 * on every call and hands them to newInstance, which calls the constructor directly. create only
 * wraps the factory constructor with the same two providers.
 */
package com.gallenex.app.ui.viewmodel;

import android.content.Context;

import com.gallenex.app.data.repository.TokenRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TokenViewModel_Factory implements Factory<TokenViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<TokenRepository> tokenRepositoryProvider;

  public TokenViewModel_Factory(Provider<Context> contextProvider,
      Provider<TokenRepository> tokenRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.tokenRepositoryProvider = tokenRepositoryProvider;
  }

  /**
   * Each call gives a new view model; the context is resolved before the repository.
   */
  @Override
  public TokenViewModel get() {
    return newInstance(contextProvider.get(), tokenRepositoryProvider.get());
  }

  public static TokenViewModel_Factory create(Provider<Context> contextProvider,
      Provider<TokenRepository> tokenRepositoryProvider) {
    return new TokenViewModel_Factory(contextProvider, tokenRepositoryProvider);
  }

  /**
   * Context first, repository second, matching TokenViewModel's positional constructor order.
   */
  public static TokenViewModel newInstance(Context context, TokenRepository tokenRepository) {
    return new TokenViewModel(context, tokenRepository);
  }
}
