// Stand-in for Firebase Storage's com.google.firebase.storage.UploadTask: the result of putFile.
package com.google.firebase.storage;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    UploadTask() {}

    /** Where an upload stands: bytes sent of the total, and the reference it went to. */
    public class TaskSnapshot {
        private final StorageReference reference;
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(StorageReference reference, long bytesTransferred, long totalByteCount) {
            this.reference = reference;
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public StorageReference getStorage() {
            return reference;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        /** The size of the file, or -1 when the source does not tell it. */
        public long getTotalByteCount() {
            return totalByteCount;
        }
    }
}
