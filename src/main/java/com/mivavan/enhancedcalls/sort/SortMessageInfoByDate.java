/*
 * Sorts messages by time in descending order by swapping the arguments to Long.compare, which
 * avoids the overflow that subtracting longs could cause.
 */
package com.mivavan.enhancedcalls.sort;

import com.mivavan.enhancedcalls.model.MessageInfo;

import java.util.Comparator;

public class SortMessageInfoByDate implements Comparator<MessageInfo> {

    @Override
    public int compare(MessageInfo lhs, MessageInfo rhs) {
        // newest first
        return Long.compare(rhs.getTime(), lhs.getTime());
    }

}
