/*
 * A value object for a preset message; after construction only its text can change.
 */
package com.mivavan.enhancedcalls.model;

import java.io.Serializable;

/**
 * A preset message: its row id, text and creation time in milliseconds. Serializable so it can
 * travel as an intent extra.
 */
public class MessageInfo implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private long mId;
    private String mMessage;
    private long mTime;

    public MessageInfo(long id, String message, long time) {
        mId = id;
        mMessage = message;
        mTime = time;
    }

    public long getId() {
        return mId;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * Changes only this object; the id and time stay as given to the constructor.
     */
    public void setMessage(String message) {
        mMessage = message;
    }

    public long getTime() {
        return mTime;
    }
}
