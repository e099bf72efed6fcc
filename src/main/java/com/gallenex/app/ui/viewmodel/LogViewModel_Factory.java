/*
 * Builds LogViewModel objects for Dagger, each from an UploadQueueManager fetched from its
 * provider when get runs.
 */
package com.gallenex.app.ui.viewmodel;

import com.gallenex.app.upload.UploadQueueManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LogViewModel_Factory implements Factory<LogViewModel> {
  private final Provider<UploadQueueManager> uploadQueueManagerProvider;

  public LogViewModel_Factory(Provider<UploadQueueManager> uploadQueueManagerProvider) {
    this.uploadQueueManagerProvider = uploadQueueManagerProvider;
  }

  @Override
  public LogViewModel get() {
    // Every call creates a new view model. Whether the queue manager is shared is up to its
    // provider.
    return newInstance(uploadQueueManagerProvider.get());
  }

  public static LogViewModel_Factory create(
      Provider<UploadQueueManager> uploadQueueManagerProvider) {
    return new LogViewModel_Factory(uploadQueueManagerProvider);
  }

  /**
   * Skips the provider, for callers that already hold a queue manager.
   */
  public static LogViewModel newInstance(UploadQueueManager uploadQueueManager) {
    return new LogViewModel(uploadQueueManager);
  }
}
