// Stand-in for com.mani:ThinDownloadManager's DownloadRequest (the library is not served): the source URL and the destination file of one download.
package com.thin.downloadmanager;

import android.net.Uri;

public class DownloadRequest {

    private final Uri uri;
    private Uri destinationURI;

    public DownloadRequest(Uri uri) {
        // No scheme check here; the library rejects non-HTTP(S) URIs.
        this.uri = uri;
    }

    public DownloadRequest setDestinationURI(Uri destinationURI) {
        this.destinationURI = destinationURI;
        return this;
    }

    Uri getUri() {
        return uri;
    }

    Uri getDestinationURI() {
        return destinationURI;
    }
}
