/*
 * A non-section row of the call log list, holding number, name, photo, type, date, duration and
 * mood in public fields that callers set directly.
 */
package com.mivavan.enhancedcalls.model;

import android.graphics.Bitmap;

public class CallLogEntry extends CallLogItem {

    public String mNumber;
    public String mUid;
    public String mName;
    public Bitmap mPhoto;
    public int mType;
    public long mDate;
    public long mDuration;
    public int mood;

    @Override
    public boolean isSection() {
        return false;
    }

    /**
     * Equality depends only on mNumber: two entries for the same number but with different dates
     * or types compare equal, and so do two entries whose numbers are both null. The getClass
     * check keeps subclasses from matching.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CallLogEntry other = (CallLogEntry) obj;
        if (mNumber == null) {
            if (other.mNumber != null)
                return false;
        } else if (!mNumber.equals(other.mNumber))
            return false;
        return true;
    }

}
