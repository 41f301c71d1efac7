/*
 * Base type for call log list rows; isSection separates section headers from entries and returns
 * false unless a subclass overrides it.
 */
package com.mivavan.enhancedcalls.model;

public abstract class CallLogItem {
    public boolean isSection() {
        return false;
    }
}
