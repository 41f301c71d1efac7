/*
 * Sorts messages alphabetically by text, comparing upper-cased copies without regard to case, so
 * messages that differ only in letter case compare as equal.
 */
package com.mivavan.enhancedcalls.sort;

import com.mivavan.enhancedcalls.model.MessageInfo;

import java.util.Comparator;

public class SortMessageInfoByMessage implements Comparator<MessageInfo> {

    @Override
    public int compare(MessageInfo lhs, MessageInfo rhs) {
        return lhs.getMessage().toUpperCase()
                .compareToIgnoreCase(rhs.getMessage().toUpperCase());
    }

}
