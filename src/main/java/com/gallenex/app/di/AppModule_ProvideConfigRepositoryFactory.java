/*
 * Supplies ConfigRepository through the module method provideConfigRepository on the shared
 * AppModule.INSTANCE, rather than through the constructor. create wraps a FirebaseFirestore
 * provider and a Context provider. Each get resolves both and calls the static
 * provideConfigRepository, which forwards them to the module and rejects a null result.
 */
package com.gallenex.app.di;

import android.content.Context;

import com.google.firebase.firestore.FirebaseFirestore;
import com.gallenex.app.data.repository.ConfigRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideConfigRepositoryFactory implements Factory<ConfigRepository> {
  private final Provider<FirebaseFirestore> firestoreProvider;

  private final Provider<Context> contextProvider;

  public AppModule_ProvideConfigRepositoryFactory(Provider<FirebaseFirestore> firestoreProvider,
      Provider<Context> contextProvider) {
    this.firestoreProvider = firestoreProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ConfigRepository get() {
    return provideConfigRepository(firestoreProvider.get(), contextProvider.get());
  }

  public static AppModule_ProvideConfigRepositoryFactory create(
      Provider<FirebaseFirestore> firestoreProvider, Provider<Context> contextProvider) {
    return new AppModule_ProvideConfigRepositoryFactory(firestoreProvider, contextProvider);
  }

  public static ConfigRepository provideConfigRepository(FirebaseFirestore firestore,
      Context context) {
    // checkNotNullFromProvides throws a NullPointerException when the module method returns null,
    // so get either returns a non-null repository or fails right away, never later at the point of
    // use.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideConfigRepository(firestore, context));
  }
}
