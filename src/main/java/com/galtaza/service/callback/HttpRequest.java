/*
 * Package-private holder for one request's URL parts, types, file name and data stream, all public
 * mutable fields.
 */
package com.galtaza.service.callback;

import java.io.InputStream;

class HttpRequest {
    public String description;
    public String[] urls;
    public String fileName;
    public String requestType;
    public String serverType;
    public InputStream data;
}
