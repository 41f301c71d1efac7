/*
 * Mirrors app-managed numbers into the Android contacts provider so that those numbers show custom
 * call actions on the contact. addContact and removeContact convert the number through
 * ContactUtils, then delegate. addContactMimeType first clears any earlier entry for that number,
 * then inserts a raw contact and its three data rows in one batch. The remove methods find a raw
 * contact through a custom row whose DATA4 holds the number, then delete that whole raw contact.
 * Every provider URI built here carries the sync-adapter flag.
 */
package com.mivavan.enhancedcalls.customcontact;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.mivavan.enhancedcalls.utils.ContactUtils;
import com.mirivex.R;

import java.util.ArrayList;

/**
 * Each number is stored as one raw contact under the app's account, holding a name row and two
 * custom data rows (MIMETYPE_HIGHCALL and MIMETYPE_REDCALL) with the number in DATA4.
 */
public class ContactsManager {

    /**
     * The insert and both remove queries must use these same strings, because rows are found again
     * only by MIMETYPE plus DATA4.
     */
    private static String MIMETYPE_HIGHCALL = "vnd.android.cursor.item/com.mivavan.highcall";
    private static String MIMETYPE_REDCALL = "vnd.android.cursor.item/com.mivavan.redcall";

    /**
     * The number is first converted with ContactUtils.getNumberInContact, so SOURCE_ID and DATA4
     * hold the converted form. removeContact applies the same conversion, so lookups match what
     * was stored.
     */
    public static void addContact(Context context, String number_after_standard, String name) {
        String number = ContactUtils.getNumberInContact(context, number_after_standard);
        addContactMimeType(context, number, name);
    }

    public static void addContactMimeType(Context context, String number, String name) {

        // Clearing first makes a repeat add replace the earlier entry instead of creating a second
        // raw contact for the same number. Each pass deletes at most one raw contact.
        removeHighCallMimeType(context, number);
        removeRedCallMimeType(context, number);
        
        ContentResolver mResolver = context.getContentResolver();

        ArrayList< ContentProviderOperation > ops = new ArrayList< ContentProviderOperation >();
        // Operation 0 creates the raw contact under the app account. Each later insert takes its
        // RAW_CONTACT_ID from this operation's result through withValueBackReference(..., 0), so
        // this operation must stay first in the list.
        ops.add(ContentProviderOperation
                .newInsert(
                        addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI, true))
                .withValue(RawContacts.ACCOUNT_NAME, AccountGeneral.ACCOUNT_NAME)
                .withValue(RawContacts.ACCOUNT_TYPE,
                        AccountGeneral.ACCOUNT_TYPE)
                .withValue(RawContacts.SOURCE_ID, number)
                .withValue(RawContacts.AGGREGATION_MODE,
                        RawContacts.AGGREGATION_MODE_DEFAULT).build());

        ops.add(ContentProviderOperation
                .newInsert(
                        addCallerIsSyncAdapterParameter(Data.CONTENT_URI,
                                true))
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name)
                .build());

        // DATA1 carries the name and DATA2 and DATA3 the localized action texts. DATA4 holds the
        // number that the remove methods query on.
        ops.add(ContentProviderOperation
                .newInsert(
                        addCallerIsSyncAdapterParameter(Data.CONTENT_URI,
                                true))
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, MIMETYPE_HIGHCALL)
                .withValue(Data.DATA1, name)
                .withValue(Data.DATA2, context.getString(R.string.custom_contact_action1_data2))
                .withValue(Data.DATA3, context.getString(R.string.custom_contact_action1_data3))
                .withValue(Data.DATA4, number)
                .build());

        // insert data red call
        ops.add(ContentProviderOperation
                .newInsert(
                        addCallerIsSyncAdapterParameter(Data.CONTENT_URI,
                                true))
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, MIMETYPE_REDCALL)
                .withValue(Data.DATA1, name)
                .withValue(Data.DATA2, context.getString(R.string.custom_contact_action2_data2))
                .withValue(Data.DATA3, context.getString(R.string.custom_contact_action2_data3))
                .withValue(Data.DATA4, number)
                .build());


        // Any exception from the batch is printed and swallowed, so callers get no signal whether
        // the contact was written.
        try {
            mResolver.applyBatch(ContactsContract.AUTHORITY, ops);
            Log.e("Insert ", "Insert");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Deletes only the raw contact of the first matching row; deleting it also drops its other
     * data rows, including the MIMETYPE_HIGHCALL row.
     */
    public static void removeRedCallMimeType(Context context, String number) {
        ContentResolver mResolver = context.getContentResolver();
        // StructuredName.MIMETYPE and Phone.DATA4 only name the shared mimetype and data4 columns
        // of the Data table. The query therefore matches custom red-call rows whose DATA4 equals
        // the number.
        Cursor c = mResolver.query(Data.CONTENT_URI, new String[]{Data._ID, Data.RAW_CONTACT_ID},
                ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Phone.DATA4 + " = ? ", new String[] {MIMETYPE_REDCALL, number}, null);
        if (c != null && c.moveToFirst()) {
            Log.e("Contact", "id = " + c.getLong(0));
            long rawId = c.getLong(1);
            Log.e("rawId", "id = " + rawId);
            // The sync-adapter flag makes the provider remove the raw contact outright rather than
            // mark it deleted for a later sync.
            mResolver.delete(addCallerIsSyncAdapterParameter(ContactsContract.RawContacts.CONTENT_URI, true), ContactsContract.RawContacts._ID + " = ?", new String[]{String.valueOf(rawId)});
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * Same as removeRedCallMimeType but matches the MIMETYPE_HIGHCALL rows.
     */
    public static void removeHighCallMimeType(Context context, String number) {
        ContentResolver mResolver = context.getContentResolver();
        Cursor c = mResolver.query(Data.CONTENT_URI, new String[]{Data._ID, Data.RAW_CONTACT_ID},
                ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Phone.DATA4 + " = ? ", new String[] {MIMETYPE_HIGHCALL, number}, null);
        if (c != null && c.moveToFirst()) {
            Log.e("Contact", "id = " + c.getLong(0));
            long rawId = c.getLong(1);
            Log.e("rawId", "id = " + rawId);
            mResolver.delete(addCallerIsSyncAdapterParameter(ContactsContract.RawContacts.CONTENT_URI, true), ContactsContract.RawContacts._ID + " = ?", new String[]{String.valueOf(rawId)});
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * Deleting through the high-call row drops the whole raw contact, so the red-call pass only
     * finds rows left on other raw contacts for this number.
     */
    public static void removeContact(Context context, String number_after_standard) {
        String number = ContactUtils.getNumberInContact(context, number_after_standard);
        removeHighCallMimeType(context, number);
        removeRedCallMimeType(context, number);
    }

    /**
     * Appends caller_is_syncadapter=true when asked, and otherwise returns the URI unchanged.
     * Every call in this class passes true.
     */
    private static  Uri addCallerIsSyncAdapterParameter(Uri uri, boolean isSyncOperation)
    {
        if (isSyncOperation)
        {
            return uri.buildUpon()
                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                    .build();
        }
        else
        {
            return uri;
        }
    }
}
