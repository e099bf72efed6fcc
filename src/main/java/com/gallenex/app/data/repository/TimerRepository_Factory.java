/*
 * Builds TimerRepository instances from a FirebaseFirestore provider and a TokenRepository
 * provider. create wraps the pair in a new factory. Each get resolves Firestore first, then the
 * token repository, and passes both to newInstance, which always runs the constructor. Adding a
 * constructor parameter means extending the fields, the constructor, create, get and newInstance
 * together.
 */
package com.gallenex.app.data.repository;

import com.google.firebase.firestore.FirebaseFirestore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TimerRepository_Factory implements Factory<TimerRepository> {
  private final Provider<FirebaseFirestore> firestoreProvider;

  private final Provider<TokenRepository> tokenRepositoryProvider;

  public TimerRepository_Factory(Provider<FirebaseFirestore> firestoreProvider,
      Provider<TokenRepository> tokenRepositoryProvider) {
    this.firestoreProvider = firestoreProvider;
    this.tokenRepositoryProvider = tokenRepositoryProvider;
  }

  @Override
  public TimerRepository get() {
    return newInstance(firestoreProvider.get(), tokenRepositoryProvider.get());
  }

  public static TimerRepository_Factory create(Provider<FirebaseFirestore> firestoreProvider,
      Provider<TokenRepository> tokenRepositoryProvider) {
    return new TimerRepository_Factory(firestoreProvider, tokenRepositoryProvider);
  }

  public static TimerRepository newInstance(FirebaseFirestore firestore,
      TokenRepository tokenRepository) {
    return new TimerRepository(firestore, tokenRepository);
  }
}
