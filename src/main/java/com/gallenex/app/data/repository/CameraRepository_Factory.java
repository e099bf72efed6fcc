/*
 * Builds CameraRepository instances from three providers: a Context, a FirebaseFirestore and a
 * TokenRepository. create stores the providers in a new factory. Each get resolves all three and
 * passes them to newInstance, which always constructs a new repository. Only the injected
 * dependencies can be shared between repositories, depending on what the providers return.
 */
package com.gallenex.app.data.repository;

import android.content.Context;

import com.google.firebase.firestore.FirebaseFirestore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CameraRepository_Factory implements Factory<CameraRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<FirebaseFirestore> firestoreProvider;

  private final Provider<TokenRepository> tokenRepositoryProvider;

  public CameraRepository_Factory(Provider<Context> contextProvider,
      Provider<FirebaseFirestore> firestoreProvider,
      Provider<TokenRepository> tokenRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.firestoreProvider = firestoreProvider;
    this.tokenRepositoryProvider = tokenRepositoryProvider;
  }

  @Override
  public CameraRepository get() {
    // Java evaluates arguments left to right, so Context is resolved first and TokenRepository
    // last; if any provider throws, no repository is built.
    return newInstance(contextProvider.get(), firestoreProvider.get(), tokenRepositoryProvider.get());
  }

  public static CameraRepository_Factory create(Provider<Context> contextProvider,
      Provider<FirebaseFirestore> firestoreProvider,
      Provider<TokenRepository> tokenRepositoryProvider) {
    return new CameraRepository_Factory(contextProvider, firestoreProvider, tokenRepositoryProvider);
  }

  public static CameraRepository newInstance(Context context, FirebaseFirestore firestore,
      TokenRepository tokenRepository) {
    return new CameraRepository(context, firestore, tokenRepository);
  }
}
