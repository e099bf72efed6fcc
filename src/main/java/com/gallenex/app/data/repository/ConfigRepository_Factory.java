/*
 * Builds ConfigRepository instances by constructor from a FirebaseFirestore provider and a Context
 * provider. create wraps the two providers. Each get resolves them, Firestore first, and passes
 * them to newInstance, which always returns a new repository. The argument order, Firestore before
 * Context, must stay in step with the ConfigRepository constructor.
 */
package com.gallenex.app.data.repository;

import android.content.Context;

import com.google.firebase.firestore.FirebaseFirestore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ConfigRepository_Factory implements Factory<ConfigRepository> {
  private final Provider<FirebaseFirestore> firestoreProvider;

  private final Provider<Context> contextProvider;

  public ConfigRepository_Factory(Provider<FirebaseFirestore> firestoreProvider,
      Provider<Context> contextProvider) {
    this.firestoreProvider = firestoreProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ConfigRepository get() {
    return newInstance(firestoreProvider.get(), contextProvider.get());
  }

  public static ConfigRepository_Factory create(Provider<FirebaseFirestore> firestoreProvider,
      Provider<Context> contextProvider) {
    return new ConfigRepository_Factory(firestoreProvider, contextProvider);
  }

  public static ConfigRepository newInstance(FirebaseFirestore firestore, Context context) {
    return new ConfigRepository(firestore, context);
  }
}
