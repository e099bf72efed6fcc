/*
 * Builds TokenRepository instances from a Context provider and a FirebaseFirestore provider.
 * create wraps the two providers. Each get resolves them in that order and hands them to
 * newInstance, which always constructs a new TokenRepository. Several other repository factories
 * ask for a TokenRepository through their own providers.
 */
package com.gallenex.app.data.repository;

import android.content.Context;

import com.google.firebase.firestore.FirebaseFirestore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TokenRepository_Factory implements Factory<TokenRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<FirebaseFirestore> firestoreProvider;

  public TokenRepository_Factory(Provider<Context> contextProvider,
      Provider<FirebaseFirestore> firestoreProvider) {
    this.contextProvider = contextProvider;
    this.firestoreProvider = firestoreProvider;
  }

  @Override
  public TokenRepository get() {
    return newInstance(contextProvider.get(), firestoreProvider.get());
  }

  public static TokenRepository_Factory create(Provider<Context> contextProvider,
      Provider<FirebaseFirestore> firestoreProvider) {
    return new TokenRepository_Factory(contextProvider, firestoreProvider);
  }

  public static TokenRepository newInstance(Context context, FirebaseFirestore firestore) {
    return new TokenRepository(context, firestore);
  }
}
