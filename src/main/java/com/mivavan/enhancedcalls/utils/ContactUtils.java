/*
 * Reads the device contacts and call log through ContentResolver queries and turns the rows into
 * suggestion lists, a day-sectioned call history and lookups by phone number. initContactList runs
 * initMapContact and then initListNumber on a background task, and both fill static caches only
 * while those are still null. getFavouriteContact, getAllContacts and getLastestCallLog read
 * mapContacts, so initMapContact must run first. If it has not, the NullPointerException is caught
 * inside their try blocks and they return whatever was collected so far, usually an empty list.
 * Lookups by a single number go through the PhoneLookup filter URI.
 */
package com.mivavan.enhancedcalls.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.mivavan.enhancedcalls.model.CallLogEntry;
import com.mivavan.enhancedcalls.model.CallLogItem;
import com.mivavan.enhancedcalls.model.SectionItem;
import com.mivavan.enhancedcalls.model.SuggestionCallInfo;
import com.mirivex.R;

import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class ContactUtils {
    /**
     * Projection for phone data rows. initMapContact and getAllContacts read columns by position
     * (1 = display name, 2 = number), so reordering this array changes what they read.
     */
    public static final String[] PHONE_CONTACT = new String[]{
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE
    };
    /**
     * Projection for call log rows. Callers read by position: 1 cached name, 2 number, 3 type, 4
     * date, 5 duration.
     */
    public static final String[] CALL_LOGS = new String[]{
            CallLog.Calls._ID,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.NUMBER,
            CallLog.Calls.TYPE,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION
    };
    /**
     * Projection for getIDLastestContact, which reads position 0 as the contact id. This field is
     * not final, so any reassignment changes that query.
     */
    public static String[] CONTACT_COLUMN = new String[]{
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER
    };

    /**
     * Returns phone rows that have a non-null number, sorted by display name ascending. The caller
     * owns the cursor and must close it; it can be null if the provider returns none.
     */
    public static Cursor loadAllContact(Context context) {
        Cursor mContactCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PHONE_CONTACT, ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL ", null,
                ContactsContract.Contacts.DISPLAY_NAME + " asc");
        return mContactCursor;
    }


    /**
     * Return All Phone Number Of Contact
     */
    public static ArrayList<String> getAllNumberInContact(Context context) {
        ArrayList<String> listNumber = new ArrayList<String>();
        Cursor cursorContact = loadAllContact(context);
        // A null cursor or a cursor with no rows yields an empty list.
        if (cursorContact != null && cursorContact.moveToFirst()) {
            int number_index = cursorContact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            do {
                String number = cursorContact.getString(number_index);
                // Keeps a number only if its normalized form parses as a long. The list stores
                // that normalized form, not the raw contact string, and normalization runs twice
                // per number.
                if (checkNumberIsALongValue(context, number)) {
                    String number_after_standarized = PhoneUtils.normalizePhoneNumber(context, number);
                    listNumber.add(number_after_standarized);
                }
            }
            while (cursorContact.moveToNext());
        }
        MiscUtils.tryCloseCursor(cursorContact);
        return listNumber;
    }

    public static ArrayList<String> getAllNameInContact(Context context) {
        ArrayList<String> listName = new ArrayList<String>();
        Cursor cursorContact = loadAllContact(context);
        if (cursorContact != null && cursorContact.moveToFirst()) {
            int name_index = cursorContact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            do {
                String name = cursorContact.getString(name_index);
                // Rows with a null name are skipped. A contact with two numbers has two phone
                // rows, so its name appears twice.
                if (name != null) {
                    listName.add(name);
                }
            }
            while (cursorContact.moveToNext());
        }
        MiscUtils.tryCloseCursor(cursorContact);
        return listName;
    }

    /**
     * Any Throwable counts as "not a long": null, non-digit characters, or overflow. For example,
     * a 20-digit string exceeds Long.MAX_VALUE (19 digits) and returns false. Each rejected number
     * also prints a stack trace.
     */
    public static boolean checkNumberIsALongValue(Context context, String number) {
        boolean isLong = false;
        try {
            Long.parseLong(PhoneUtils.normalizePhoneNumber(context, number));
            isLong = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return isLong;
    }

    public static Bitmap loadPhoto(Context context, String phoneNumber) {
        Bitmap photo = null;
        // A null or empty number returns null without querying.
        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        }
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            // The selection also requires PhoneLookup.NUMBER to equal the given string, on top of
            // the filter URI match. A null cursor throws at moveToFirst or close, and the outer
            // catch turns that into a null result.
            Cursor contactLookupCursor = context.getContentResolver().query(uri, new String[]{ContactsContract.Contacts._ID}, ContactsContract.PhoneLookup.NUMBER
                    + " = ?", new String[]{phoneNumber}, null);
            try {
                // Only the first matching contact's photo is used.
                if (contactLookupCursor.moveToFirst()) {
                    Uri imageUri = ContentUris.withAppendedId(
                            ContactsContract.Contacts.CONTENT_URI,
                            contactLookupCursor.getLong(0));
                    // openContactPhotoInputStream returns null when the contact has no photo, and
                    // BitmapFactory.decodeStream returns null for a null stream, so the result is
                    // null in that case.
                    InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), imageUri);
                    photo = BitmapFactory.decodeStream(input);
                    if (input != null)
                        input.close();
                }
            } finally {
                contactLookupCursor.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return photo;
    }


    /**
     * Order matters: initMapContact must fill mapContacts before initListNumber calls
     * getAllContacts, which reads the per-name numbers from it. The callback is attached before
     * execute.
     */
    public static void initContactList(Context context, TaskCallBack.SimplestTaskCallback<Void> callback) {
        new BaseTask.SimpleTask<Void, Void>(context) {
            @Override
            protected Void doInBackground(Void... arg0) {
                ContactUtils.initMapContact(getContext());
                initListNumber(getContext());
                return null;
            }
        }.setCallback(callback).execute();
    }

    /**
     * Cached suggestion list: all contacts first, then call log numbers with no cached name. It is
     * built once by initListNumber.
     */
    public static List<SuggestionCallInfo> listContacts;

    public static List<SuggestionCallInfo> getCombinationList(Context context) {
        List<SuggestionCallInfo> list = new ArrayList<>();
        return list;

    }

    public static void initListNumber(Context context) {
        // Only the first call queries the providers. Later calls keep the existing list even if
        // contacts or the call log change, until the field is set back to null.
        if (listContacts == null) {
            listContacts = new ArrayList<>();
            listContacts.addAll(getAllContacts(context));
            listContacts.addAll(getCallLogNotInContact(context));
        }
    }


    /**
     * Display name mapped to every number of that name, in provider order. Two distinct contacts
     * with the same display name share one entry, and a null name is stored under the null key.
     */
    public static HashMap<String, List<String>> mapContacts;

    public static void initMapContact(Context context) {
        if (mapContacts == null) {
            mapContacts = new HashMap<>();
            Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    PHONE_CONTACT, ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL ", null,
                    ContactsContract.Contacts.DISPLAY_NAME + " asc");
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // Positions 1 and 2 follow PHONE_CONTACT: display name and number.
                        String DISPLAY_NAME = cursor.getString(1);
                        String number = cursor.getString(2);
                        // Example: rows ("Ann", 111) and ("Ann", 222) give {"Ann": [111, 222]}.
                        // The put on the existing branch re-stores the same list.
                        if (mapContacts.containsKey(DISPLAY_NAME)) {
                            List<String> result = mapContacts.get(DISPLAY_NAME);
                            result.add(number);
                            mapContacts.put(DISPLAY_NAME, result);
                        } else {
                            List<String> array = new ArrayList<>();
                            array.add(number);
                            mapContacts.put(DISPLAY_NAME, array);
                        }
                    }
                    while (cursor.moveToNext());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                MiscUtils.tryCloseCursor(cursor);
            }

        }

    }

    /**
     * Return Favourite Contact
     */
    public static ArrayList<SuggestionCallInfo> getFavouriteContact(Context context) {
        String[] column = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER
        };

        // Selects only starred contacts by passing "1" as the STARRED argument.
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, column, ContactsContract.Contacts.STARRED + "=?",
                new String[]{"1"}, null);
        ArrayList<SuggestionCallInfo> array = new ArrayList<>();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String DISPLAY_NAME = cursor.getString(1);
                    List<String> numbers = mapContacts.get(DISPLAY_NAME);
                    // With no cached numbers, a starred contact is still added with an empty
                    // number if HAS_PHONE_NUMBER is 1, and is omitted if it is 0. Otherwise the
                    // first cached number becomes the primary one, and the whole list is passed
                    // along.
                    if (numbers == null || numbers.size() == 0) {
                        boolean has_phone_number = cursor.getInt(2) == 1;
                        if (has_phone_number) {
                            SuggestionCallInfo item = new SuggestionCallInfo("", DISPLAY_NAME);
                            array.add(item);
                        }
                    } else {
                        SuggestionCallInfo item = new SuggestionCallInfo(numbers, numbers.get(0), DISPLAY_NAME);
                        array.add(item);
                    }
                }
                while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            MiscUtils.tryCloseCursor(cursor);
        }
        return array;
    }

    /**
     * Return CallLog which not in Contact
     */
    public static ArrayList<SuggestionCallInfo> getCallLogNotInContact(Context context) {
        // A null cached name selects calls that were not matched to a contact. Rows come newest
        // first, so the name read at position 1 is always null here.
        Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                CALL_LOGS, CallLog.Calls.CACHED_NAME + " is null", null, CallLog.Calls.DATE + " DESC");
        ArrayList<SuggestionCallInfo> array = new ArrayList<>();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String DISPLAY_NAME = cursor.getString(1);
                    String number = cursor.getString(2);

                    SuggestionCallInfo i = new SuggestionCallInfo(number, DISPLAY_NAME);
                    // Duplicates are filtered with List.contains, so whether repeated calls to one
                    // number collapse depends on SuggestionCallInfo.equals. Because rows are
                    // newest first, the entry kept is the most recent one. The contains check
                    // scans the list, which costs linear time per row.
                    if (!array.contains(i)) {
                        array.add(i);
                    }
                }
                while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            MiscUtils.tryCloseCursor(cursor);
        }
        return array;
    }

    /**
     * Return All Contact
     */
    public static ArrayList<SuggestionCallInfo> getAllContacts(Context context) {
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PHONE_CONTACT,
                ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL ", null,
                ContactsContract.Contacts.DISPLAY_NAME + " asc");
        ArrayList<SuggestionCallInfo> array = new ArrayList<>();
        // Used as a set of names already emitted, so each display name yields one entry no matter
        // how many phone rows it has.
        HashMap<String, String> mapName = new HashMap<>();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String DISPLAY_NAME = cursor.getString(1);
                    List<String> numbers = mapContacts.get(DISPLAY_NAME);
                    if (!mapName.containsKey(DISPLAY_NAME)) {
                        mapName.put(DISPLAY_NAME, "");
                        // The number argument is empty, and all numbers for the name come from
                        // mapContacts. If mapContacts is null, the exception is caught and the
                        // list is returned as built so far.
                        SuggestionCallInfo i = new SuggestionCallInfo(numbers, "", DISPLAY_NAME);
                        array.add(i);
                    }

                }
                while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            MiscUtils.tryCloseCursor(cursor);
        }
        return array;
    }

    /**
     * Return Lastest CallLog
     */
    public static ArrayList<SuggestionCallInfo> getLastestCallLog(Context context) {
        // "limit 1" is appended to the sort order, so at most one row is returned (the newest
        // call) and the loop runs at most once.
        Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                CALL_LOGS, null, null, CallLog.Calls.DATE + " DESC limit 1");
        ArrayList<SuggestionCallInfo> array = new ArrayList<>();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String DISPLAY_NAME = cursor.getString(1);
                    String number = cursor.getString(2);
                    // The cached name from the call is used as the key. A call with no cached name
                    // looks up the null key, which holds numbers only if some contact row had a
                    // null name.
                    List<String> numbers = mapContacts.get(DISPLAY_NAME);
                    SuggestionCallInfo i = new SuggestionCallInfo(numbers, number, DISPLAY_NAME);
                    array.add(i);
                }
                while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            MiscUtils.tryCloseCursor(cursor);
        }
        return array;
    }

    /**
     * Return CallLog
     */
    public static ArrayList<CallLogItem> loadAllCallLogs(Context context) {
        // Builds a flat list for display. Call entries come newest first, with a SectionItem
        // header inserted before the first entry of each local calendar day.
        Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                CALL_LOGS, null, null, CallLog.Calls.DATE + " DESC");
        ArrayList<CallLogItem> array = new ArrayList<>();
        // today and yesterday are local midnights and serve as thresholds for the header labels.
        Calendar today = Calendar.getInstance();
        today = clearTimes(today);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        yesterday = clearTimes(yesterday);
        // The section starts at today's midnight and moves only when an entry is older than the
        // current section start. Entries dated after today's midnight, including future dates,
        // stay in the today section.
        Calendar curentSection = today;

        HashMap<Long, String> hashSection = new HashMap<Long, String>();
        try {
            if (cursor != null && cursor.moveToFirst()) {

                do {
                    CallLogEntry e = new CallLogEntry();
                    e.mName = cursor.getString(1);
                    e.mNumber = cursor.getString(2);
                    e.mType = cursor.getInt(3);
                    e.mDate = cursor.getLong(4);
                    e.mDuration = cursor.getLong(5);

                    // Example: calls today 10:00, yesterday 18:00, yesterday 09:00, and three days
                    // ago. The first stays in today. The second is before today's midnight, so the
                    // section becomes yesterday's midnight. The third is not earlier than that, so
                    // it stays. The fourth opens a new section.
                    if (e.mDate < curentSection.getTimeInMillis()) {
                        curentSection = Calendar.getInstance();
                        curentSection.setTimeInMillis(e.mDate);
                        curentSection = clearTimes(curentSection);
                    }

                    // Keyed by the day's start in millis, so each day gets at most one header.
                    if (hashSection.containsKey(curentSection.getTimeInMillis())) {
                        // Do nothing
                    } else {
                        SectionItem sectionItem = new SectionItem();
                        // Add Header
                        String header = DateFormat.getDateInstance().format(curentSection.getTime());
                        if (curentSection.getTimeInMillis() >= today.getTimeInMillis())
                            header = context.getString(R.string.header_today);
                        else if (curentSection.getTimeInMillis() >= yesterday.getTimeInMillis())
                            header = context.getString(R.string.header_yesterday);
                        sectionItem.setmHeader(header);

                        array.add(sectionItem);
                        hashSection.put(curentSection.getTimeInMillis(), "");
                    }

                    // The entry is added after its day's header, so the list alternates a header
                    // followed by that day's calls.
                    array.add(e);
                }
                while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            MiscUtils.tryCloseCursor(cursor);
        }
        return array;
    }

    /**
     * Mutates the given Calendar in place and returns the same instance, keeping its date but
     * setting the time to midnight.
     */
    private static Calendar clearTimes(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Check if incomingNumber is in Contact address book.
     */
    public static boolean incomingNumberIsInContactList(Context context, String incomingNumber) {
        // True when PhoneLookup returns at least one row. A null cursor throws at moveToFirst, the
        // exception is caught, and the result is false.
        boolean isInList = false;
        ContentResolver localContentResolver = context.getContentResolver();
        Cursor contactLookupCursor = localContentResolver.query(Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(incomingNumber)), new String[]{
                ContactsContract.PhoneLookup._ID
        }, null, null, null);
        try {
            if (contactLookupCursor.moveToFirst()) {
                isInList = true;
                // Logs every match at error level.
                Log.e("PhoneLockUp", "IncomingNumber : " + incomingNumber + " true");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            MiscUtils.tryCloseCursor(contactLookupCursor);
        }
        return isInList;
    }

    /**
     * Return displayName if Contact by Phone Number in againt Contact
     */
    public static String getNameDisplayContact(Context context, String incomingNumber) {
        // Falls back to the number itself when no contact matches, so callers get displayable
        // text. If the first match has a null name, null is returned.
        String name = incomingNumber;
        ContentResolver localContentResolver = context.getContentResolver();
        Cursor contactLookupCursor = localContentResolver.query(Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(incomingNumber)), new String[]{
                ContactsContract.PhoneLookup.DISPLAY_NAME
        }, null, null, null);
        try {
            int nameFieldColumnIndex = contactLookupCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
            if (contactLookupCursor.moveToFirst()) {
                name = contactLookupCursor.getString(nameFieldColumnIndex);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            MiscUtils.tryCloseCursor(contactLookupCursor);
        }
        return name;
    }

    /**
     * Returns the names of all contacts that match the number, so a number shared by several
     * contacts gives each of them. No match gives an empty list.
     */
    public static ArrayList<String> getListNameContact(Context context, String incomingNumber) {
        ArrayList<String> listName = new ArrayList<>();
        ContentResolver localContentResolver = context.getContentResolver();
        Cursor contactLookupCursor = localContentResolver.query(Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(incomingNumber)), new String[]{
                ContactsContract.PhoneLookup.DISPLAY_NAME
        }, null, null, null);
        try {
            // getColumnIndex runs before the null check below, so a null cursor throws here; the
            // exception is caught and an empty list is returned.
            int nameFieldColumnIndex = contactLookupCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
            if (contactLookupCursor != null && contactLookupCursor.moveToFirst()) {
                do {
                    listName.add(contactLookupCursor.getString(nameFieldColumnIndex));
                }
                while (contactLookupCursor.moveToNext());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            MiscUtils.tryCloseCursor(contactLookupCursor);
        }
        return listName;
    }

    /**
     * return number if contact not show cache name
     */
    public static String getNumberInContact(Context context, String incomingNumber) {
        // Returns the number as stored in the first matching contact, whose formatting can differ
        // from the input. With no match, the input is returned unchanged.
        String number = incomingNumber;
        ContentResolver localContentResolver = context.getContentResolver();
        Cursor contactLookupCursor = localContentResolver.query(Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(incomingNumber)), new String[]{
                ContactsContract.PhoneLookup.NUMBER
        }, null, null, null);
        try {
            int numberFieldColumnIndex = contactLookupCursor.getColumnIndex(ContactsContract.PhoneLookup.NUMBER);
            if (contactLookupCursor.moveToFirst()) {
                number = contactLookupCursor.getString(numberFieldColumnIndex);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            MiscUtils.tryCloseCursor(contactLookupCursor);
        }
        return number;
    }

    /**
     * Lấy id của Contact Cuối Cùng
     */
    public static int getIDLastestContact(Context mContext) {
        int id_NewContact = -1;

        // Sorts contacts that have a phone number by _id descending and reads the first row, so
        // the largest id is taken. The result is -1 when there is no such contact or the query
        // fails.
        Cursor mContactCursorProviderContact = mContext
                .getContentResolver()
                .query(ContactsContract.Contacts.CONTENT_URI,
                        CONTACT_COLUMN,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER
                                + "= ?",
                        new String[]{String.valueOf(1)}, "_id desc");

        try {
            if (mContactCursorProviderContact != null) {
                if (mContactCursorProviderContact.moveToFirst()) {
                    id_NewContact = mContactCursorProviderContact.getInt(0);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            MiscUtils.tryCloseCursor(mContactCursorProviderContact);
        }

        return id_NewContact;
    }
}
