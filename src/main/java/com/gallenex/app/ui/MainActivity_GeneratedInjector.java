/*
 * Declares the call a Dagger component exposes to inject a MainActivity instance.
 */
package com.gallenex.app.ui;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
