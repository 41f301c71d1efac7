/*
 * Runs as a started service that turns action intents into overlay windows. The static helpers
 * wrap each request in an intent, onStartCommand dispatches on the action, and the card and
 * progress views are added and removed through one WindowManager. A start with no action,
 * including a sticky restart, syncs contacts if the user is registered. A full upload runs while
 * the upload flag asks for one, and then a contacts observer compares each change against the
 * stored MD5 snapshot to pick a full or partial upload. A call log observer, started in onCreate,
 * runs stampLastestCall for as long as the service lives.
 */
package com.mivavan.enhancedcalls.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.mivavan.enhancedcalls.Config;
import com.mivavan.enhancedcalls.database.Dbhelper;
import com.mivavan.enhancedcalls.model.CallInfo;
import com.mivavan.enhancedcalls.receiver.ServerApi;
import com.mivavan.enhancedcalls.utils.CONST;
import com.mivavan.enhancedcalls.utils.ContactUtils;
import com.mivavan.enhancedcalls.utils.HashMD5Util;
import com.mivavan.enhancedcalls.utils.MiscUtils;
import com.mivavan.enhancedcalls.utils.PhoneUtils;
import com.mivavan.enhancedcalls.utils.TaskCallBack;
import com.mivavan.enhancedcalls.utils.Utils;
import com.mivavan.enhancescalls.observer.BaseContentObserver;
import com.mivavan.enhancescalls.observer.CallObserver;
import com.mirivex.R;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Shows the call cards and the photo upload progress over other apps, and while the user is
 * registered keeps the server's copy of the contacts current. It also watches the call log for
 * the row of the last enhanced call (see stampLastestCall). The static calls may come from any
 * thread: each one hands its work to the service as an intent, and the service adds and removes
 * the views on the main thread.
 */
public class MyService extends Service {

    /**
     * Each action names one overlay operation that onStartCommand dispatches on.
     */
    private static final String ACTION_SHOW_CALLEE_CARD = "com.mivavan.enhancedcalls.service.SHOW_CALLEE_CARD";
    private static final String ACTION_SHOW_CALLER_CARD = "com.mivavan.enhancedcalls.service.SHOW_CALLER_CARD";
    private static final String ACTION_CHANGE_STATUS = "com.mivavan.enhancedcalls.service.CHANGE_STATUS";
    private static final String ACTION_CANCEL_CARD = "com.mivavan.enhancedcalls.service.CANCEL_CARD";
    private static final String ACTION_SHOW_PROGRESS = "com.mivavan.enhancedcalls.service.SHOW_PROGRESS";
    private static final String ACTION_HIDE_PROGRESS = "com.mivavan.enhancedcalls.service.HIDE_PROGRESS";
    private static final String EXTRA_CALLINFO = "extra_callinfo";
    private static final String EXTRA_NAME = "extra_name";
    private static final String EXTRA_STATUS = "extra_status";
    private static final String EXTRA_PRIORITY = "extra_priority";

    /**
     * Set in onCreate; every view added through it must be removed through it.
     */
    private WindowManager mWindowManager;
    /**
     * At most one card at a time, and null when none is shown.
     */
    private FloatingView mFloatingView;
    private View mProgressView;
    /**
     * Created on the first sync; later starts reuse it instead of registering another observer.
     */
    private BaseContentObserver mContactObserver;
    private CallObserver mCallObserver;

    /**
     * An intent without an action goes down the sync branch of onStartCommand.
     */
    public static void startService(Context context) {
        context.startService(new Intent(context, MyService.class));
    }

    /**
     * setClass makes the action intent explicit. startService creates the service if needed and
     * then delivers the intent to onStartCommand on the main thread.
     */
    private static void send(Context context, Intent intent) {
        context.startService(intent.setClass(context, MyService.class));
    }

    /**
     * The callee's card for a matched incoming call.
     */
    public static void showFloatingInfo(Context context, CallInfo info) {
        send(context, new Intent(ACTION_SHOW_CALLEE_CARD).putExtra(EXTRA_CALLINFO, info));
    }

    /**
     * The caller's card for the call being placed to name.
     */
    public static void showFloatInfoCallByOwner(Context context, CallInfo info, String name) {
        send(context, new Intent(ACTION_SHOW_CALLER_CARD).putExtra(EXTRA_CALLINFO, info)
                .putExtra(EXTRA_NAME, name));
    }

    public static void changStatusFloatingView(Context context, String status) {
        send(context, new Intent(ACTION_CHANGE_STATUS).putExtra(EXTRA_STATUS, status));
    }

    public static void cancelFloatingInfo(Context context) {
        send(context, new Intent(ACTION_CANCEL_CARD));
    }

    public static void showProgressBarUpLoad(Context context, int priority) {
        send(context, new Intent(ACTION_SHOW_PROGRESS).putExtra(EXTRA_PRIORITY, priority));
    }

    public static void hideProgressBarUpload(Context context) {
        send(context, new Intent(ACTION_HIDE_PROGRESS));
    }

    /**
     * The list as a JSON array, the text whose MD5 Utils.saveConfig stores.
     */
    public static String getJsonString(ArrayList<String> listNumber) {
        // The MD5 comparison in onContactsChanged depends on this text, so the same numbers in a
        // different order hash differently.
        return new JSONArray(listNumber).toString();
    }

    /**
     * Names use the same encoding, and their hash is compared with Config.getJsonNameMD5.
     */
    public static String getJsonName(ArrayList<String> listName) {
        return getJsonString(listName);
    }

    /**
     * Once the phone's call log holds the row of the enhanced call that
     * Config.saveLastestCalllogInfo saved, gives the stored call that row's date, which the call
     * log tab joins on, and clears the saved pair.
     */
    public static void stampLastestCall(Context context) {
        CallInfo saved = Config.getLastestCalllogInfo(context);
        // A null number means nothing is waiting to be stamped.
        if (saved.getToNumber() == null) {
            return;
        }
        // Sorting by DATE descending makes the first row the newest call to that number.
        Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.DATE}, CallLog.Calls.NUMBER + " = ?",
                new String[]{saved.getToNumber()}, CallLog.Calls.DATE + " DESC");
        // When the phone has not written the row yet, the saved pair is kept, so the next call log
        // change tries again.
        if (cursor != null && cursor.moveToFirst()) {
            Dbhelper.getInstance(context).updateExactlyTimeStampCallInfo(saved.getId(), cursor.getLong(0));
            Config.clearLastestCalllogInfo(context);
        }
        MiscUtils.tryCloseCursor(cursor);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Lives for the whole service and is stopped in onDestroy; each call log change reruns
        // stampLastestCall.
        mCallObserver = new CallObserver(new Handler());
        mCallObserver.start(this, new Runnable() {
            @Override
            public void run() {
                stampLastestCall(MyService.this);
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which is treated like a start without an
        // action.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_SHOW_CALLEE_CARD.equals(action) || ACTION_SHOW_CALLER_CARD.equals(action)) {
            CallInfo info = intent.getParcelableExtra(EXTRA_CALLINFO);
            // Removing first makes a new card replace the old one rather than stack on top of it.
            removeCard();
            // The runnable handed to FloatingView calls removeCard, which clears mFloatingView as
            // well as the window.
            mFloatingView = new FloatingView(this, new Runnable() {
                @Override
                public void run() {
                    removeCard();
                }
            });
            if (ACTION_SHOW_CALLER_CARD.equals(action)) {
                mFloatingView.setInfoCaller(info, intent.getStringExtra(EXTRA_NAME));
            } else {
                mFloatingView.setInfoIncommingCall(info);
            }
            // The card is full width, as tall as its content and pinned to the top of the screen.
            WindowManager.LayoutParams params = CornerUtils.createLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
            params.gravity = Gravity.TOP;
            mWindowManager.addView(mFloatingView, params);
        } else if (ACTION_CHANGE_STATUS.equals(action)) {
            // A status change with no card showing is ignored.
            if (mFloatingView != null) {
                mFloatingView.setTextStatus(intent.getStringExtra(EXTRA_STATUS));
            }
        } else if (ACTION_CANCEL_CARD.equals(action)) {
            removeCard();
        } else if (ACTION_SHOW_PROGRESS.equals(action)) {
            // Any progress view already shown is removed first, so only one is ever on screen.
            hideProgress();
            mProgressView = new ProgressBar(this);
            // A missing extra defaults to MEDIUM, and any value other than LOW or HIGH gets the
            // medium background.
            int priority = intent.getIntExtra(EXTRA_PRIORITY, CallInfo.MEDIUM);
            mProgressView.setBackgroundResource(priority == CallInfo.LOW ? R.drawable.bg_message_base_low
                    : priority == CallInfo.HIGH ? R.drawable.bg_message_base_high
                    : R.drawable.bg_message_base_medium);
            WindowManager.LayoutParams params = CornerUtils.createLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
            params.gravity = Gravity.CENTER;
            mWindowManager.addView(mProgressView, params);
        } else if (ACTION_HIDE_PROGRESS.equals(action)) {
            hideProgress();
        } else if (action == null && Config.isRegistered(this)) {
            syncContacts();
        }
        // START_STICKY has the system restart the service with a null intent, which syncs again.
        return START_STICKY;
    }

    /**
     * Safe to call repeatedly; it does nothing when no card is shown.
     */
    private void removeCard() {
        if (mFloatingView != null) {
            mWindowManager.removeView(mFloatingView);
            mFloatingView = null;
        }
    }

    private void hideProgress() {
        if (mProgressView != null) {
            mWindowManager.removeView(mProgressView);
            mProgressView = null;
        }
    }

    /**
     * Uploads every number while an upload is pending, then watches the contacts provider.
     */
    private void syncContacts() {
        // The flag is cleared only by a successful upload, so a failed or skipped one runs again
        // on the next start.
        if (Config.getIsNeedUpLoadContact(this) == CONST.NEED_UPLOAD_CONTACT) {
            upLoadContact(ContactUtils.getAllNumberInContact(this));
        }
        if (mContactObserver == null) {
            mContactObserver = new BaseContentObserver(new Handler()) {
                @Override
                public void start(Context context, Runnable callback) {
                    super.start(context, callback);
                    // notifyForDescendants is true, so changes to any contact under the URI
                    // trigger the callback.
                    context.getContentResolver().registerContentObserver(
                            ContactsContract.Contacts.CONTENT_URI, true, this);
                }
            };
            mContactObserver.start(this, new Runnable() {
                @Override
                public void run() {
                    onContactsChanged();
                }
            });
        }
    }

    private void upLoadContact(final ArrayList<String> listNumber) {
        ServerApi.getInstance(this).upLoadContact(listNumber, Config.getMyNumber(this),
                new TaskCallBack.SimpleTaskCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        // Once the server has the list, the flag is cleared and the snapshot is
                        // saved, so later changes are compared with what was sent. On failure
                        // nothing changes, and the flag keeps asking for a full upload.
                        Config.setIsNeedUpLoadContact(MyService.this, CONST.NOT_NEED_UPLOAD_CONTACT);
                        Utils.saveConfig(MyService.this, listNumber);
                    }

                    @Override
                    public void onFail(Throwable exception) {
                    }
                });
    }

    /**
     * Compares the contacts with the snapshot Utils.saveConfig stored: when only new contacts
     * came, they go to the server's friend list; any other change of numbers replaces the list,
     * and renamed contacts rebuild the use-EC table.
     */
    private void onContactsChanged() {
        // Numbers of contacts whose id is above the stored last id count as new. Only if the
        // remaining numbers hash to the stored value are they sent alone. For example, with a
        // stored [A, B] and now [A, B, C] where C is new, [A, B] matches and only C is sent. If B
        // was deleted, [A] no longer matches and the full list [A, C] is uploaded.
        ArrayList<String> listNumber = ContactUtils.getAllNumberInContact(this);
        int lastId = Config.getContactLastedIdValue(this);
        ArrayList<String> newNumbers = ContactUtils.getIDLastestContact(this) > lastId
                ? getNumbersOfContactsAfter(lastId) : new ArrayList<String>();
        ArrayList<String> oldNumbers = new ArrayList<String>(listNumber);
        // removeAll drops every occurrence, so a new number that an older contact also holds is
        // missing from the old list too.
        oldNumbers.removeAll(newNumbers);
        if (!HashMD5Util.EncryptToMD5(getJsonString(oldNumbers)).equals(Config.getJsonStringMD5(this))) {
            upLoadContact(listNumber);
        } else if (!newNumbers.isEmpty()) {
            // The result is ignored, and the snapshot below is saved whatever the outcome.
            ServerApi.getInstance(this).uploadOneNewContact(newNumbers,
                    Config.getMyNumber(this), new TaskCallBack.SimpleTaskCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                        }

                        @Override
                        public void onFail(Throwable exception) {
                        }
                    });
        }
        // Names have their own hash; any rename, addition or removal of a name rebuilds the
        // contact info table.
        if (!HashMD5Util.EncryptToMD5(getJsonName(ContactUtils.getAllNameInContact(this)))
                .equals(Config.getJsonNameMD5(this))) {
            Dbhelper.getInstance(this).refreshTableContactInfo();
        }
        // Saved on every change, including the full-upload path, whose success callback saves
        // again.
        Utils.saveConfig(this, listNumber);
    }

    /**
     * Returns one number per phone row, so a contact with two numbers contributes two entries.
     */
    private ArrayList<String> getNumbersOfContactsAfter(int contactId) {
        ArrayList<String> numbers = new ArrayList<String>();
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " > ?",
                new String[]{String.valueOf(contactId)}, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                numbers.add(PhoneUtils.normalizePhoneNumber(this, cursor.getString(0)));
            } while (cursor.moveToNext());
        }
        MiscUtils.tryCloseCursor(cursor);
        return numbers;
    }

    @Override
    public void onDestroy() {
        // Null when no sync ever ran in this instance.
        if (mContactObserver != null) {
            mContactObserver.stop(this);
        }
        mCallObserver.stop(this);
        // Windows added through WindowManager stay on screen until removeView, so both overlays
        // are removed here.
        removeCard();
        hideProgress();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is reached only through startService.
        return null;
    }
}
