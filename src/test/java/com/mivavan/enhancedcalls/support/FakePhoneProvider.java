/*
 * Serves the phone's contacts and call-log data from an in-memory SQLite database, registered by
 * the tests for both authorities. onCreate builds three tables. table() maps each URI either to a
 * real table or to a subquery over data, and query copies every result into a MatrixCursor that is
 * recorded in SERVED, so openCursors can count those still open. Phone lookups skip SQL and
 * compare each stored number with the one in the URI. insert and delete write to the base tables,
 * give new data rows a contact id, remove a raw contact's data rows along with it, and notify
 * observers of the URI and, under the contacts authority, of the Contacts URI.
 */
package com.mivavan.enhancedcalls.support;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts and call-log providers for tests, on an in-memory database: phones (one
 * contact per inserted phone row unless contact_id is given), phone lookup, contacts, data rows,
 * raw contacts and calls. Cursors are copied into MatrixCursors so that column names match
 * case-insensitively, as they do across processes on a device.
 */
public class FakePhoneProvider extends ContentProvider {
    private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    private SQLiteDatabase mDb;
    /**
     * Shared by every instance and guarded by the class lock through openCursors and served.
     */
    private static final List<Cursor> SERVED = new ArrayList<>();

    /** How many of the cursors served since the last call are still open. */
    public static synchronized int openCursors() {
        int open = 0;
        for (Cursor c : SERVED) {
            // Each cursor is checked at the moment of the call; the list is then cleared, so a
            // cursor closed later is never counted again.
            open += c.isClosed() ? 0 : 1;
        }
        SERVED.clear();
        return open;
    }

    private static synchronized Cursor served(Cursor c) {
        SERVED.add(c);
        return c;
    }

    @Override
    public boolean onCreate() {
        // A null path makes a database that lives only in memory and is lost with this provider
        // instance.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " contact_id INTEGER, mimetype TEXT, display_name TEXT, data1 TEXT, data2 TEXT,"
                + " data3 TEXT, data4 TEXT)");
        mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                + " account_type TEXT, sourceid TEXT, aggregation_mode INTEGER)");
        mDb.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT,"
                + " type INTEGER, date INTEGER, duration INTEGER)");
        return true;
    }

    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        // A URI with no path segments maps to the data table.
        String first = path.isEmpty() ? "" : path.get(0);
        if ("calls".equals(first) || "raw_contacts".equals(first)) {
            return first;
        }
        if ("contacts".equals(first)) {
            // Contacts are derived: one row per contact_id among phone rows, with has_phone_number
            // always 1 and starred always 0.
            return "(SELECT contact_id AS _id, display_name, CAST(1 AS INTEGER) AS has_phone_number, 0 AS starred"
                    + " FROM data WHERE mimetype='" + PHONE + "' GROUP BY contact_id)";
        }
        if ("data".equals(first) && path.size() > 1 && "phones".equals(path.get(1))) {
            return "(SELECT * FROM data WHERE mimetype='" + PHONE + "')";
        }
        if ("data".equals(first) && path.size() > 1) {
            // Any other data/<id> URI selects that one row; parseLong throws NumberFormatException
            // when the segment is not a number, so only a parsed number reaches the SQL text.
            return "(SELECT * FROM data WHERE _id=" + Long.parseLong(path.get(1)) + ")";
        }
        return "data";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> path = uri.getPathSegments();
        // Photo URIs yield an empty cursor with the requested columns.
        if (path.contains("photo")) {
            return served(new MatrixCursor(projection));
        }
        // Lookup URIs carry the number as the second path segment; a URI with no path makes get(0)
        // throw IndexOutOfBoundsException.
        if ("phone_lookup".equals(path.get(0))) {
            Cursor phones = mDb.rawQuery("SELECT contact_id, display_name, data1 FROM data WHERE mimetype=?",
                    new String[]{PHONE});
            MatrixCursor result = new MatrixCursor(projection);
            while (phones.moveToNext()) {
                if (sameNumber(phones.getString(2), path.get(1))) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        // _id takes the contact id, display_name the name, and every other
                        // requested column the stored number.
                        row[i] = "_id".equals(projection[i]) ? phones.getLong(0)
                                : "display_name".equals(projection[i]) ? phones.getString(1) : phones.getString(2);
                    }
                    result.addRow(row);
                }
            }
            phones.close();
            return served(result);
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table(uri));
        String limit = null;
        // SQLiteQueryBuilder takes the limit separately, so a trailing LIMIT is split off the sort
        // order: "date DESC limit 5" gives sort "date DESC" and limit "5", where 7 is the length
        // of " limit ".
        if (sort != null && sort.toLowerCase().contains(" limit ")) {
            limit = sort.substring(sort.toLowerCase().indexOf(" limit ") + 7).trim();
            sort = sort.substring(0, sort.toLowerCase().indexOf(" limit "));
        }
        Cursor c = builder.query(mDb, projection, selection, args, null, null, sort, limit);
        MatrixCursor copy = new MatrixCursor(c.getColumnNames());
        while (c.moveToNext()) {
            Object[] row = new Object[c.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                // Integer columns become Long and all others are read with getString, so a SQL
                // NULL stays null in the copy.
                row[i] = c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i) : c.getString(i);
            }
            copy.addRow(row);
        }
        c.close();
        return served(copy);
    }

    /**
     * As the phone's lookup matches: loosely, or by the numbers' E.164 forms in the SIM's country.
     */
    private boolean sameNumber(String a, String b) {
        // getSimCountryIso gives the lowercase code, e.g. "fr" as set in AppTestCase, and
        // formatNumberToE164 is given it in uppercase.
        String country = getContext().getSystemService(TelephonyManager.class).getSimCountryIso().toUpperCase();
        String e164 = PhoneNumberUtils.formatNumberToE164(a, country);
        // A match under either rule counts; when a cannot be formatted, the E.164 test is false
        // and only the loose compare decides.
        return PhoneNumberUtils.compare(a, b) || (e164 != null && e164.equals(PhoneNumberUtils.formatNumberToE164(b, country)));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        // Copied, so that adding the mimetype does not change the caller's ContentValues.
        values = new ContentValues(values);
        if (uri.getPath().startsWith("/data/phones")) {
            table = "data";
            values.put("mimetype", PHONE);
        }
        // Subquery names from table() start with a parenthesis; rows for those URIs are written to
        // data.
        long id = mDb.insert(table.startsWith("(") ? "data" : table, null, values);
        if ("data".equals(table) && !values.containsKey("contact_id")) {
            Long raw = values.getAsLong("raw_contact_id");
            // A data row inserted without contact_id takes its raw_contact_id, or else 1000 plus
            // its row id: row 5 becomes contact 1005, so each such insert is a contact of its own.
            mDb.execSQL("UPDATE data SET contact_id=? WHERE _id=?", new Object[]{raw == null ? 1000 + id : raw, id});
        }
        changed(uri);
        // The new row id is appended to the URI the row was inserted through.
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String table = table(uri);
        // The data rows of each matching raw contact are removed first, while the raw_contacts
        // rows still exist to be found.
        if ("raw_contacts".equals(table)) {
            Cursor c = mDb.query("raw_contacts", new String[]{"_id"}, selection, args, null, null, null);
            while (c.moveToNext()) {
                mDb.delete("data", "raw_contact_id=?", new String[]{c.getString(0)});
            }
            c.close();
        }
        int count = mDb.delete(table.startsWith("(") ? "data" : table, selection, args);
        changed(uri);
        return count;
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        // Observers of the Contacts URI also hear of every change under the contacts authority,
        // including phone and raw-contact edits.
        if (ContactsContract.AUTHORITY.equals(uri.getAuthority())) {
            getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
