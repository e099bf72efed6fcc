/*
 * Declares the call a Dagger component exposes to inject a CaptureService instance.
 */
package com.gallenex.app.service;

public interface CaptureService_GeneratedInjector {
  void injectCaptureService(CaptureService captureService);
}
