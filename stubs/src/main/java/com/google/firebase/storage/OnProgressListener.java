// Stand-in for Firebase Storage's com.google.firebase.storage.OnProgressListener: told how many bytes
// a transfer has moved.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
