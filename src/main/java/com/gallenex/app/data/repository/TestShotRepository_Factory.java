/*
 * Builds TestShotRepository instances from providers of TokenRepository, FirebaseStorage and
 * FirebaseFirestore, the same three dependencies, in the same order, as the photo and test-suite
 * repository factories. create stores the providers. Each get resolves them and passes the values
 * to newInstance, which always constructs a new repository.
 */
package com.gallenex.app.data.repository;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TestShotRepository_Factory implements Factory<TestShotRepository> {
  private final Provider<TokenRepository> tokenRepositoryProvider;

  private final Provider<FirebaseStorage> storageProvider;

  private final Provider<FirebaseFirestore> firestoreProvider;

  public TestShotRepository_Factory(Provider<TokenRepository> tokenRepositoryProvider,
      Provider<FirebaseStorage> storageProvider, Provider<FirebaseFirestore> firestoreProvider) {
    this.tokenRepositoryProvider = tokenRepositoryProvider;
    this.storageProvider = storageProvider;
    this.firestoreProvider = firestoreProvider;
  }

  @Override
  public TestShotRepository get() {
    // Arguments are evaluated left to right, so the token repository is obtained before storage
    // and Firestore; if any provider throws, the exception propagates out of get and no
    // TestShotRepository is created.
    return newInstance(tokenRepositoryProvider.get(), storageProvider.get(), firestoreProvider.get());
  }

  public static TestShotRepository_Factory create(
      Provider<TokenRepository> tokenRepositoryProvider, Provider<FirebaseStorage> storageProvider,
      Provider<FirebaseFirestore> firestoreProvider) {
    return new TestShotRepository_Factory(tokenRepositoryProvider, storageProvider, firestoreProvider);
  }

  public static TestShotRepository newInstance(TokenRepository tokenRepository,
      FirebaseStorage storage, FirebaseFirestore firestore) {
    return new TestShotRepository(tokenRepository, storage, firestore);
  }
}
