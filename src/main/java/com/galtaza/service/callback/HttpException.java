/*
 * Checked exception with no members beyond those of Exception and a fixed serialVersionUID.
 */
package com.galtaza.service.callback;

public class HttpException extends Exception {
    private static final long serialVersionUID = -6917223167214321345L;
}
