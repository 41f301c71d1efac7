/*
 * Wraps one emoji's text, built either from a Unicode code point or from a single char.
 */
package com.mivavan.enhancedcalls.model;

import java.io.Serializable;

/**
 * One emoji as the text it inserts. Serializable so it can travel as an intent extra.
 */
public class Emojicon implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mEmoji;

    private Emojicon(String emoji) {
        mEmoji = emoji;
    }

    /**
     * Character.toChars yields two chars (a surrogate pair) for a code point above 0xFFFF,
     * otherwise one. An invalid code point throws IllegalArgumentException.
     */
    public static Emojicon fromCodePoint(int codePoint) {
        return new Emojicon(new String(Character.toChars(codePoint)));
    }

    public static Emojicon fromChar(char ch) {
        return new Emojicon(Character.toString(ch));
    }

    public String getEmoji() {
        return mEmoji;
    }
}
