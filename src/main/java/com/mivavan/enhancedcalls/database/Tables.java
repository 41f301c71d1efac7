/*
 * Defines the SQLite schema as string constants, one nested holder per table, each giving its
 * table name, column names, a projection array and the statement that creates it. Two of the
 * holders also give a drop statement. Every holder implements BaseColumns, so its _ID column takes
 * the inherited "_id" name and serves as an autoincrement integer key. Nothing here runs the
 * statements; callers pass these strings to a database.
 */
package com.mivavan.enhancedcalls.database;

import android.provider.BaseColumns;

public class Tables {
    /**
     * Contact rows store a display name, a standardized number and an integer flag column.
     */
    public static final class CONTACT_INFO implements BaseColumns {
        public static final String TABLE = "ContactInfoTbl";

        public static final String DISPLAY_NAME = "_display_name";
        public static final String NUMBER_AFTER_STANDARDIZED = "_number_after_standardized";
        public static final String FLAG_USING = "_flag_using";

        /**
         * Projection for queries; a cursor's column indices follow this array order, so reordering
         * it shifts every value read by position.
         */
        public static final String[] PROJECT_ALL = {_ID, DISPLAY_NAME, NUMBER_AFTER_STANDARDIZED, FLAG_USING};

        /**
         * IF NOT EXISTS makes the statement harmless to run again on a database that already holds
         * the table.
         */
        public static final String QUERY_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " " +
                "(" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                DISPLAY_NAME + " TEXT, " +
                NUMBER_AFTER_STANDARDIZED + " TEXT, " +
                FLAG_USING + " INTEGER " +
                ")";
    }

    public static final class MESSAGE_INFO implements BaseColumns {
        public static final String TABLE = "MessageInfoTbl";

        public static final String CONTENT = "_content";
        /**
         * TIME is declared TEXT, unlike CALLINFO's INTEGER TIMESTAMP, so its values compare as
         * strings in SQLite ordering.
         */
        public static final String TIME = "_time";

        public static final String[] PROJECT_ALL = {_ID, CONTENT, TIME};

        public static final String QUERY_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " " +
                "(" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                CONTENT + " TEXT, " +
                TIME + " TEXT " +
                ")";

        /**
         * IF EXISTS lets the drop run even when the table was never created.
         */
        public static final String QUERY_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE;
    }


    public static final class CALLINFO implements BaseColumns {
        public static final String TABLE = "CallInfoTbl";

        public static final String NUMBER = "_number";
        public static final String RAW_NUMBER = "_raw_number";
        public static final String PRIORITY = "_priority";
        public static final String SUBJECT = "_subject";
        public static final String TIMESTAMP = "_timestamp";
        public static final String MOOD = "_mood";
        public static final String RESULT = "_result";
        public static final String CID = "_cid";
        public static final String UID_PHOTO = "_uid_photo";
        public static final String LAT = "_lat";
        public static final String LON = "_lon";
        public static final String ADDRESS = "_address";


        /**
         * Cursor positions follow this order: for example, index 3 is SUBJECT and index 9 is LAT.
         */
        public static final String[] PROJECT_ALL = {_ID, NUMBER, PRIORITY, SUBJECT, TIMESTAMP, MOOD, RESULT, CID, UID_PHOTO, LAT, LON, ADDRESS};

        /**
         * LAT and LON are REAL to hold the doubles CallInfo carries, and TIMESTAMP is INTEGER for
         * its long value.
         */
        public static final String QUERY_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " " +
                "(" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                NUMBER + " TEXT, " +
                RAW_NUMBER + " TEXT, " +
                PRIORITY + " INTEGER, " +
                SUBJECT + " TEXT, " +
                TIMESTAMP + " INTEGER, " +
                MOOD + " INTEGER, " +
                RESULT + " INTEGER, " +
                CID + " TEXT, " +
                UID_PHOTO + " TEXT, " +
                LAT + " REAL, " +
                LON + " REAL, " +
                ADDRESS + " TEXT" +
                ")";

        public static final String QUERY_DROP_TABLE = "DROP TABLE IF EXISTS " + CALLINFO.TABLE;
    }

    /**
     * Only a number column is kept, with no uniqueness constraint, so the same number can be
     * stored more than once.
     */
    public static final class CONTACT_FORCE_RING implements BaseColumns {
        public static final String TABLE = "ContactForceRingTbl";

        public static final String NUMBER = "_number";

        public static final String[] PROJECT_ALL = {_ID, NUMBER};

        public static final String QUERY_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " " +
                "(" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                NUMBER + " TEXT" +
                ")";
    }
}
