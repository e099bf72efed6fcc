/*
 * Single-method interface that SingletonC implements to inject a TimelapseApplication.
 */
package com.gallenex.app;

public interface TimelapseApplication_GeneratedInjector {
  void injectTimelapseApplication(TimelapseApplication timelapseApplication);
}
