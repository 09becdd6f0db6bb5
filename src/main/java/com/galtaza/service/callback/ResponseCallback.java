/*
 * Receiver a sender calls with a request id and a body stream, either as a data response or as a
 * downloaded file.
 */
package com.galtaza.service.callback;

import java.io.IOException;
import java.io.InputStream;

public interface ResponseCallback {
    public void onReponse(Object requestId, InputStream data) throws IOException;

    public void onFileDownloaded(Object requestId, InputStream data) throws IOException;
}
