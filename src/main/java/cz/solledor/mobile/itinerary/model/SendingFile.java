package cz.solledor.mobile.itinerary.model;

import android.net.Uri;

/**
 * A file waiting for upload: its uri and its name without extension.
 */
public class SendingFile {

    private Uri fileUri;
    private String fileName;

    public SendingFile(Uri fileUri, String fileName) {
        this.fileUri = fileUri;
        this.fileName = fileName;
    }

    public Uri getFileUri() {
        return fileUri;
    }

    public String getFileName() {
        return fileName;
    }
}
