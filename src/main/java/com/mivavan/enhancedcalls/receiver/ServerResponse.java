/*
 * Holds one server reply: an integer error code, a message, a method name and an optional JSON
 * object of extra data, set through setters or the two-field constructor. RESPONSE_OK is 0; the
 * other constants are error codes to compare with getError.
 */
package com.mivavan.enhancedcalls.receiver;

import org.json.JSONObject;

public class ServerResponse {
    public static final int RESPONSE_OK = 0;
    public static final int ERROR_SERVER_UNKNOWN = 100;
    public static final int ERROR_SERVER_DB = 1;
    public static final int ERROR_SERVER_HTTP = 2;
    public static final int ERROR_SERVER_INVALID_PARAM = 3;
    public static final int ERROR_CLIENT = 200;
    public static final int LOGIN_DEVICE_FAILED = 10;
    public static final int REGISTER_DEVICE_USER_EXIST = 1001;

    private int error;
    private String message;
    private String method;
    private JSONObject extra;

    public ServerResponse() {
    }

    public ServerResponse(int error, String msg) {
        this.error = error;
        this.message = msg;
    }

    @Override
    public String toString() {
        // Only error and message appear in the text, with method and extra left out, and a newline
        // comes before the closing bracket.
        StringBuffer buff = new StringBuffer("ServerResponse:[");
        buff.append("error=" + error + ", message=" + message + "\n");
        buff.append("]");
        return buff.toString();
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public JSONObject getExtra() {
        return extra;
    }

    public void setExtra(JSONObject extra) {
        this.extra = extra;
    }
}
