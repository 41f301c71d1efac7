/*
 * Null-tolerant helper that closes a cursor only when it is still open.
 */
package com.mivavan.enhancedcalls.utils;

import android.database.Cursor;

public class MiscUtils {

    public static void tryCloseCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) cursor.close();
    }
}
