/*
 * Starts a high-priority call from a contact data URI in the launching intent, without further
 * input from the user. It reads a number and name from the first row, builds a CallInfo from the
 * user's own number, the normalised target, the current time and fixed defaults, and inserts it as
 * a new log. It then records that log as the latest one and hands the CallInfo to TaskService with
 * a call action before finishing.
 */
package com.mivavan.enhancedcalls.ui.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.mivavan.enhancedcalls.Config;
import com.mivavan.enhancedcalls.database.Dbhelper;
import com.mivavan.enhancedcalls.model.CallInfo;
import com.mivavan.enhancedcalls.service.TaskService;
import com.mivavan.enhancedcalls.utils.CONST;
import com.mivavan.enhancedcalls.utils.PhoneUtils;
import com.mivavan.util.LocaleUtil;
import com.mirivex.R;

public class HighPriorityCallActivity extends FragmentActivity {
    ContentResolver mContextResolver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocaleUtil.setLocale(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.acitivity_high_call_priority);

        mContextResolver = getContentResolver();

        // Without a data URI, or when the query returns no row, no service is started and the
        // activity stays open on its layout.
        if (getIntent().getData() != null) {
            Cursor mCursor = mContextResolver.query(getIntent().getData(), null, null, null, null);
            String number = "";
            String name = "";
            if (mCursor.moveToNext()) {
                number = mCursor.getString(mCursor.getColumnIndex("DATA4"));
                name = mCursor.getString(mCursor.getColumnIndex("DATA1"));

                String toNumber = number;
                int priority = CallInfo.HIGH;
                String message = "";

                int mood = CONST.MOOD_CONTACT_HIGH_CALL;

                String photoUid = "";

                String phoneNumber = Config.getMyNumber(this);
                // The raw number is kept for the service extra and the latest-log record, while
                // the CallInfo carries the normalised form.
                toNumber = PhoneUtils.normalizePhoneNumber(this, toNumber);

                long time = System.currentTimeMillis();

                // No location is gathered here; both coordinates are set to -1 and the address is
                // left empty.
                double lat = -1;
                double lon = -1;
                String address = "";

                CallInfo info = new CallInfo(phoneNumber, toNumber, priority, message, time);
                info.setMood(mood);
                info.setUidPhoto(photoUid);
                info.setStateCall(CallInfo.SUCCESS_DISPLAY_MSG);
                info.setCid(CONST.CID_EMPTY);

                info.setLat(lat);
                info.setLon(lon);
                info.setAddress(address);

                // The row id returned by the insert is saved together with the raw number as the
                // latest call log entry.
                long logId = Dbhelper.getInstance(this).insertNewLog(info);
                Config.saveLastestCalllogInfo(this, logId, number);

                Intent intentService = new Intent(this, TaskService.class);
                intentService.setAction("com.mivavan.enhancedcalls.service.ACTION_CALL");
                intentService.putExtra("extra_callinfo",
                    info);
                intentService.putExtra("extra_origtonumber", number);
                intentService.putExtra("extra_call_name", name);

                startService(intentService);

                this.finish();
            }
            mCursor.close();
        }

    }

}
