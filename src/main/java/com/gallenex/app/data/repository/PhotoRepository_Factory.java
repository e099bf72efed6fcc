/*
 * Builds PhotoRepository instances from providers of TokenRepository, FirebaseStorage and
 * FirebaseFirestore. create wraps the three providers in a new factory. Each get resolves them and
 * forwards the values to newInstance, which always calls the constructor, so repeated get calls
 * never return the same repository object. newInstance also serves callers that already hold the
 * three dependencies.
 */
package com.gallenex.app.data.repository;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PhotoRepository_Factory implements Factory<PhotoRepository> {
  private final Provider<TokenRepository> tokenRepositoryProvider;

  private final Provider<FirebaseStorage> storageProvider;

  private final Provider<FirebaseFirestore> firestoreProvider;

  public PhotoRepository_Factory(Provider<TokenRepository> tokenRepositoryProvider,
      Provider<FirebaseStorage> storageProvider, Provider<FirebaseFirestore> firestoreProvider) {
    this.tokenRepositoryProvider = tokenRepositoryProvider;
    this.storageProvider = storageProvider;
    this.firestoreProvider = firestoreProvider;
  }

  @Override
  public PhotoRepository get() {
    // The providers are resolved in the order token repository, storage, Firestore, matching the
    // constructor's parameter order; a failure in an earlier provider stops the later ones from
    // being asked.
    return newInstance(tokenRepositoryProvider.get(), storageProvider.get(), firestoreProvider.get());
  }

  public static PhotoRepository_Factory create(Provider<TokenRepository> tokenRepositoryProvider,
      Provider<FirebaseStorage> storageProvider, Provider<FirebaseFirestore> firestoreProvider) {
    return new PhotoRepository_Factory(tokenRepositoryProvider, storageProvider, firestoreProvider);
  }

  public static PhotoRepository newInstance(TokenRepository tokenRepository,
      FirebaseStorage storage, FirebaseFirestore firestore) {
    return new PhotoRepository(tokenRepository, storage, firestore);
  }
}
