/*
 * Supplies FirebaseStorage from the module's no-argument provideFirebaseStorage and checks that
 * the result is not null. The factory needs no providers, so create always returns the single
 * instance held in InstanceHolder. The JVM builds that instance lazily and thread-safely on first
 * access.
 */
package com.gallenex.app.di;

import com.google.firebase.storage.FirebaseStorage;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideFirebaseStorageFactory implements Factory<FirebaseStorage> {
  @Override
  public FirebaseStorage get() {
    return provideFirebaseStorage();
  }

  public static AppModule_ProvideFirebaseStorageFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static FirebaseStorage provideFirebaseStorage() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideFirebaseStorage());
  }

  private static final class InstanceHolder {
    private static final AppModule_ProvideFirebaseStorageFactory INSTANCE = new AppModule_ProvideFirebaseStorageFactory();
  }
}
