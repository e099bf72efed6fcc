package com.gallenex.app.di;

import com.google.firebase.firestore.FirebaseFirestore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Factory with no inputs, so one shared stateless factory instance suffices.
 */
public final class AppModule_ProvideFirebaseFirestoreFactory implements Factory<FirebaseFirestore> {
  /**
   * Each get calls the module again; this factory caches nothing, so any scoping comes from the
   * component.
   */
  @Override
  public FirebaseFirestore get() {
    return provideFirebaseFirestore();
  }

  /**
   * Every caller gets the same instance.
   */
  public static AppModule_ProvideFirebaseFirestoreFactory create() {
    // Lazy holder idiom creates the single factory on first use, thread-safe by class
    // initialization.
    return InstanceHolder.INSTANCE;
  }

  /**
   * Calls the module on every invocation; a null result throws NullPointerException.
   */
  public static FirebaseFirestore provideFirebaseFirestore() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideFirebaseFirestore());
  }

  private static final class InstanceHolder {
    private static final AppModule_ProvideFirebaseFirestoreFactory INSTANCE = new AppModule_ProvideFirebaseFirestoreFactory();
  }
}
