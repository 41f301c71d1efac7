/*
 * Exposes a fixed static array of twelve Emojicon entries for one emoticon group. Eleven entries
 * are built from code points above 0xFFFF, which need fromCodePoint because they do not fit in a
 * single Java char. The entry at index 4 fits in a char and uses fromChar.
 */
package com.mivavan.enhancedcalls.model;

public class People {
    public static final Emojicon[] DATA = new Emojicon[] {

        // Emoticons
        Emojicon.fromCodePoint(0x1f604),
        Emojicon.fromCodePoint(0x1f603),
        Emojicon.fromCodePoint(0x1f600),
        Emojicon.fromCodePoint(0x1f60A),
        Emojicon.fromChar('\u263A'),
        Emojicon.fromCodePoint(0x1f609),
        Emojicon.fromCodePoint(0x1f60D),
        Emojicon.fromCodePoint(0x1f618),
        Emojicon.fromCodePoint(0x1f61A),
        Emojicon.fromCodePoint(0x1f617),
        Emojicon.fromCodePoint(0x1f619),
        Emojicon.fromCodePoint(0x1f61C),
        // Emoticons End
    };

}
