package com.gallenex.app;

import android.app.Application;
import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class that Hilt's Gradle plugin would generate for {@code @HiltAndroidApp} and put under
 * {@link TimelapseApplication}; without the plugin it is kept here. It builds the singleton
 * component and injects the application before its {@code onCreate} runs.
 */
public abstract class Hilt_TimelapseApplication extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  /**
   * The manager builds the component only on the first generatedComponent call, so the supplier
   * runs once, after the application object exists.
   */
  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerTimelapseApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_TimelapseApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    // Injection happens before Application.onCreate, so TimelapseApplication's onCreate sees its
    // injected fields once its super call returns.
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    // The flag makes later calls do nothing, so a second call never injects the application twice.
    if (!injected) {
      injected = true;
      ((TimelapseApplication_GeneratedInjector) generatedComponent()).injectTimelapseApplication(UnsafeCasts.<TimelapseApplication>unsafeCast(this));
    }
  }
}
