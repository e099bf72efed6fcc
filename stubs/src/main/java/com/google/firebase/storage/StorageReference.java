// Stand-in for Firebase Storage's com.google.firebase.storage.StorageReference: an object path in the
// bucket folder. Uploads copy the bytes into the folder; the download URL is the file:// URL of the
// stored copy; a missing object fails with ERROR_OBJECT_NOT_FOUND.
package com.google.firebase.storage;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.LongConsumer;

public class StorageReference {

    private static final int CHUNK = 256 * 1024;

    private final FirebaseStorage storage;
    /** Object path without leading slash; "" is the root. */
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String joined = (path + "/" + pathString).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new StorageReference(storage, joined);
    }

    /** The object path with a leading slash, e.g. "/u1/v1/test/test_shot.jpg". */
    public String getPath() {
        return "/" + path;
    }

    private File file() {
        return new File(storage.root(), path);
    }

    public UploadTask putFile(Uri uri) {
        return putFile(uri, null);
    }

    /** Stores the bytes uri points at (a file: URI, or any URL Java can open); metadata is not kept. */
    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        UploadTask task = new UploadTask();
        File target = file();
        File part = new File(target.getPath() + ".part");
        try {
            if (path.isEmpty()) throw new IOException("Cannot upload to the bucket root");
            long total = sourceLength(uri);
            target.getParentFile().mkdirs();
            try (InputStream in = open(uri); OutputStream out = new FileOutputStream(part)) {
                copy(in, out, moved -> task.progress(task.new TaskSnapshot(this, moved, total)));
            }
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            task.succeed(task.new TaskSnapshot(this, target.length(), target.length()));
        } catch (IOException e) {
            part.delete();
            task.fail(new StorageException(StorageException.ERROR_UNKNOWN, "Upload failed: " + e.getMessage(), e));
        }
        return task;
    }

    /** A file:// URL that reads the stored object. */
    public Task<Uri> getDownloadUrl() {
        File stored = file();
        if (path.isEmpty() || !stored.isFile()) return Tasks.forException(notFound());
        return Tasks.forResult(Uri.fromFile(stored));
    }

    /** Copies the stored object into destination. */
    public FileDownloadTask getFile(File destination) {
        FileDownloadTask task = new FileDownloadTask();
        File stored = file();
        if (path.isEmpty() || !stored.isFile()) {
            task.fail(notFound());
            return task;
        }
        long total = stored.length();
        try (InputStream in = new FileInputStream(stored); OutputStream out = new FileOutputStream(destination)) {
            copy(in, out, moved -> task.progress(task.new TaskSnapshot(moved, total)));
            task.succeed(task.new TaskSnapshot(total, total));
        } catch (IOException e) {
            task.fail(new StorageException(StorageException.ERROR_UNKNOWN, "Download failed: " + e.getMessage(), e));
        }
        return task;
    }

    private StorageException notFound() {
        return new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND,
                "Object does not exist at location: " + getPath(), null);
    }

    private static InputStream open(Uri uri) throws IOException {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) return new FileInputStream(uri.getPath());
        return new URL(uri.toString()).openStream();
    }

    private static long sourceLength(Uri uri) {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) return new File(uri.getPath()).length();
        return -1;
    }

    private static void copy(InputStream in, OutputStream out, LongConsumer progress) throws IOException {
        byte[] buffer = new byte[CHUNK];
        long moved = 0;
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
            moved += n;
            progress.accept(moved);
        }
    }

    @Override
    public String toString() {
        return "gs://local" + getPath();
    }
}
