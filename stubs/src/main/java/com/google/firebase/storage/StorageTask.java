// Stand-in for Firebase Storage's com.google.firebase.storage.StorageTask: a transfer as a Task. The
// stand-in runs the transfer before the task is handed out, so the task is already complete;
// listeners added then behave as on any complete Task, and a progress listener is told the last
// progress at once.
package com.google.firebase.storage;

import android.app.Activity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.concurrent.Executor;

public abstract class StorageTask<ResultT> extends Task<ResultT> {

    private final TaskCompletionSource<ResultT> source = new TaskCompletionSource<>();
    private ResultT lastProgress;

    /** Called by the transfer for each chunk moved. */
    void progress(ResultT snapshot) {
        lastProgress = snapshot;
    }

    void succeed(ResultT snapshot) {
        lastProgress = snapshot;
        source.setResult(snapshot);
    }

    void fail(Exception e) {
        source.setException(e);
    }

    private Task<ResultT> task() {
        return source.getTask();
    }

    public StorageTask<ResultT> addOnProgressListener(OnProgressListener<? super ResultT> listener) {
        // This stub hands over only the last snapshot, once, on the calling thread; the real
        // StorageTask calls the listener on the main thread for each progress update.
        if (lastProgress != null) listener.onProgress(lastProgress);
        return this;
    }

    /** A transfer can only be cancelled while it runs; these are always finished. */
    public boolean cancel() {
        return false;
    }

    @Override public boolean isComplete() { return task().isComplete(); }
    @Override public boolean isSuccessful() { return task().isSuccessful(); }
    @Override public boolean isCanceled() { return task().isCanceled(); }
    @Override public ResultT getResult() { return task().getResult(); }
    @Override public Exception getException() { return task().getException(); }

    @Override
    public <X extends Throwable> ResultT getResult(Class<X> type) throws X {
        return task().getResult(type);
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        task().addOnSuccessListener(listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(Executor executor, OnSuccessListener<? super ResultT> listener) {
        task().addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(Activity activity, OnSuccessListener<? super ResultT> listener) {
        task().addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(OnFailureListener listener) {
        task().addOnFailureListener(listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(Executor executor, OnFailureListener listener) {
        task().addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(Activity activity, OnFailureListener listener) {
        task().addOnFailureListener(activity, listener);
        return this;
    }

    /** What await() uses on a task that is not complete yet. */
    @Override
    public StorageTask<ResultT> addOnCompleteListener(Executor executor, OnCompleteListener<ResultT> listener) {
        task().addOnCompleteListener(executor, listener);
        return this;
    }
}
