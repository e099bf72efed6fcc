/*
 * Builds RemoteLogger objects for Dagger from a Firestore instance and an Android Context, each
 * taken from its Provider at the moment get is called rather than when the factory is made.
 */
package com.gallenex.app.logging;

import android.content.Context;

import com.google.firebase.firestore.FirebaseFirestore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RemoteLogger_Factory implements Factory<RemoteLogger> {
  private final Provider<FirebaseFirestore> firestoreProvider;

  private final Provider<Context> contextProvider;

  public RemoteLogger_Factory(Provider<FirebaseFirestore> firestoreProvider,
      Provider<Context> contextProvider) {
    this.firestoreProvider = firestoreProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public RemoteLogger get() {
    // Both providers are asked on every call, so whether the Firestore instance or Context is
    // shared is decided by those providers, not here.
    return newInstance(firestoreProvider.get(), contextProvider.get());
  }

  public static RemoteLogger_Factory create(Provider<FirebaseFirestore> firestoreProvider,
      Provider<Context> contextProvider) {
    return new RemoteLogger_Factory(firestoreProvider, contextProvider);
  }

  public static RemoteLogger newInstance(FirebaseFirestore firestore, Context context) {
    return new RemoteLogger(firestore, context);
  }
}
