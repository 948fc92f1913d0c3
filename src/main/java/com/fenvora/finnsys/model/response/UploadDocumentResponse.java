/*
 * The upload's link is read from file.directURL, and file is null when the reply has no file.
 */
package com.fenvora.finnsys.model.response;

public class UploadDocumentResponse {
    private UploadedFile file;

    public UploadedFile getFile() {
        return file;
    }

    public static class UploadedFile {
        private String directURL;

        public String getDirectURL() {
            return directURL;
        }
    }
}
