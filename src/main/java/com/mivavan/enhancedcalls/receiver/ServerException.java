/*
 * An IOException that also carries an integer error code, set at construction and read through
 * getErrorCode.
 */
package com.mivavan.enhancedcalls.receiver;

import java.io.IOException;

public class ServerException extends IOException {
    private static final long serialVersionUID = 8737946002206321981L;

    public ServerException(int errorCode, String message) {
        super(message);
        this.mErrorCode = errorCode;
    }

    private int mErrorCode;

    public int getErrorCode() {
        return mErrorCode;
    }
}
