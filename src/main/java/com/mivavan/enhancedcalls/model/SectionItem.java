/*
 * A header row in the call log list: isSection returns true so list code can tell it from entries,
 * and the header text has a plain getter and setter.
 */
package com.mivavan.enhancedcalls.model;

public class SectionItem extends CallLogItem {
    private String mHeader;

    @Override
    public boolean isSection() {
        return true;
    }

    public String getmHeader() {
        return mHeader;
    }

    public void setmHeader(String mHeader) {
        this.mHeader = mHeader;
    }
}
