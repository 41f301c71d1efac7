/*
 * Shows the call editor fragment for one number on a full screen with no title bar. The number,
 * contact name and photo come from one of two sources: a content URI in the launching intent, read
 * through the content resolver, or extras written by show(). They are then passed to
 * CallEditorFragment as the contact-tab case.
 */
package com.mivavan.enhancedcalls.ui.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;

import com.mivavan.enhancedcalls.utils.ContactImageLoader;
import com.mivavan.util.LocaleUtil;
import com.mirivex.R;

public class CallEditorActivity extends FragmentActivity {

    public static final String EXTRA_MOOD = "extra_mood";
    public static final String EXTRA_FROM_CASE = "_extra_from_case";
    public static final String EXTRA_UID = "_extra_uid";
    public static final String EXTRA_LAT = "_extra_lat";
    public static final String EXTRA_LON = "_extra_lon";
    public static final String EXTRA_ADDRESS = "_extra_address";
    public static final String EXTRA_NAME = "_extra_name";
    /**
     * Generic keys. Only EXTRA2, EXTRA3 and EXTRA4 are written by show() and read in onCreate,
     * holding the photo, the number and the contact name.
     */
    public static final String EXTRA1 = "extra1";
    public static final String EXTRA2 = "extra2";
    public static final String EXTRA3 = "extra3";
    public static final String EXTRA4 = "extra4";
    public static final String EXTRA5 = "extra5";
    public static final String EXTRA6 = "extra6";
    public static final String EXTRA7 = "extra7";
    public static final String EXTRA8 = "extra8";
    public static final String EXTRA9 = "extra9";

    /**
     * Created in onCreate and used there to fetch the contact photo by number when the activity is
     * started with a URI.
     */
    private ContactImageLoader mContactImgLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocaleUtil.setLocale(this);

        // requestWindowFeature must run before setContentView, because Android rejects window
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_wrapper);
        String number = "";
        String contactName = "";
        Bitmap photo = null;
        mContactImgLoader = new ContactImageLoader(CallEditorActivity.this);

        ContentResolver mContextResolver = getContentResolver();
        // With a data URI, only the first row of the query result is used: column DATA4 gives the
        // number and DATA1 the name. If there is no row, the number and name stay empty and the
        // photo stays null.
        if (getIntent().getData() != null) {
            Cursor cursor = mContextResolver.query(getIntent().getData(), null, null, null, null);
            if (cursor.moveToNext()) {
                number = cursor.getString(cursor.getColumnIndex("DATA4"));
                contactName = cursor.getString(cursor.getColumnIndex("DATA1"));
                photo = mContactImgLoader.getPhoto(number);
            }
            cursor.close();
        } else {
            Log.e("Khong co gi het", "Khong co gi");
            photo = (Bitmap) getIntent().getExtras().getParcelable("extra2");
            number = getIntent().getStringExtra("extra3");
            contactName = getIntent().getStringExtra("extra4");
        }
        CallEditorFragment frag = CallEditorFragment.newInstance(photo, number, contactName,
                CallEditorFragment.CASE_FROM_CONTACT_TAB);
        getSupportFragmentManager().beginTransaction().replace(R.id.content, frag).commit();
    }


    /**
     * Entry point used by BaseFragment.handleCallNumber. The photo Bitmap is carried as a
     * Parcelable extra next to the number and name.
     */
    public static void show(Context context, String number, String contactName,
            Bitmap photo) {
        Intent showIntent = new Intent(context, CallEditorActivity.class);
        showIntent.putExtra(EXTRA2, photo);
        showIntent.putExtra(EXTRA3, number);
        showIntent.putExtra(EXTRA4, contactName);
        context.startActivity(showIntent);
    }


}
