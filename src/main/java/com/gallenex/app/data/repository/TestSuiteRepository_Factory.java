/*
 * Builds TestSuiteRepository instances from providers of TokenRepository, FirebaseStorage and
 * FirebaseFirestore. The static create method wraps the three providers. Each get resolves them
 * and hands the values to newInstance, which always calls the constructor, so every call yields a
 * distinct repository object that may still share its dependencies with others.
 */
package com.gallenex.app.data.repository;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TestSuiteRepository_Factory implements Factory<TestSuiteRepository> {
  private final Provider<TokenRepository> tokenRepositoryProvider;

  private final Provider<FirebaseStorage> storageProvider;

  private final Provider<FirebaseFirestore> firestoreProvider;

  public TestSuiteRepository_Factory(Provider<TokenRepository> tokenRepositoryProvider,
      Provider<FirebaseStorage> storageProvider, Provider<FirebaseFirestore> firestoreProvider) {
    this.tokenRepositoryProvider = tokenRepositoryProvider;
    this.storageProvider = storageProvider;
    this.firestoreProvider = firestoreProvider;
  }

  @Override
  public TestSuiteRepository get() {
    // Resolution order follows the argument list: token repository, then storage, then Firestore.
    // An exception from any provider leaves get without a result and skips the providers after it.
    return newInstance(tokenRepositoryProvider.get(), storageProvider.get(), firestoreProvider.get());
  }

  public static TestSuiteRepository_Factory create(
      Provider<TokenRepository> tokenRepositoryProvider, Provider<FirebaseStorage> storageProvider,
      Provider<FirebaseFirestore> firestoreProvider) {
    return new TestSuiteRepository_Factory(tokenRepositoryProvider, storageProvider, firestoreProvider);
  }

  public static TestSuiteRepository newInstance(TokenRepository tokenRepository,
      FirebaseStorage storage, FirebaseFirestore firestore) {
    return new TestSuiteRepository(tokenRepository, storage, firestore);
  }
}
