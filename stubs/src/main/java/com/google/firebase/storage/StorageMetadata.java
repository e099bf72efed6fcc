// Stand-in for Firebase Storage's com.google.firebase.storage.StorageMetadata: the content type given
// with an upload (the stand-in's bucket keeps bytes only).
package com.google.firebase.storage;

public class StorageMetadata {

    /**
     * No getContentType() here, unlike Firebase Storage.
     */
    private final String contentType;

    StorageMetadata(String contentType) {
        this.contentType = contentType;
    }

    public static class Builder {
        private String contentType;

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(contentType);
        }
    }
}
