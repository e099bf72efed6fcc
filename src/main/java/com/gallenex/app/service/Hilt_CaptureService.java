package com.gallenex.app.service;

import android.app.Service;
import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class that Hilt's Gradle plugin would generate for {@code @AndroidEntryPoint} and put under
 * {@link CaptureService}; without the plugin it is kept here. It injects the service's fields
 * before its {@code onCreate} runs.
 */
public abstract class Hilt_CaptureService extends Service implements GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @CallSuper
  @Override
  public void onCreate() {
    // Fields are injected before super.onCreate(), so CaptureService's onCreate can use them as
    // soon as its own call to super returns.
    inject();
    super.onCreate();
  }

  @Override
  public final ServiceComponentManager componentManager() {
    // Double-checked locking. The volatile field publishes the built manager to other threads, and
    // the lock makes sure only one manager is ever created.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = new ServiceComponentManager(this);
        }
      }
    }
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  protected void inject() {
    // The flag keeps injection to once per instance, even if inject() is reached again.
    if (!injected) {
      injected = true;
      ((CaptureService_GeneratedInjector) this.generatedComponent()).injectCaptureService(UnsafeCasts.<CaptureService>unsafeCast(this));
    }
  }
}
