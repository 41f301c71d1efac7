/*
 * Handles push messages that arrive through Google Cloud Messaging, one at a time on the
 * IntentService worker thread. onHandleIntent filters by message type and passes only ordinary
 * "gcm" messages to onMessage. onMessage branches on the "cmd" extra: an announced incoming call
 * is stored as a waiting call log, an acknowledgement updates the caller's floating status view,
 * and friend or analysis notices update the database or fetch data and then broadcast
 * "action_update_useec". onMessage fills the Dbhelper and BitmapUtil fields before any branch
 * runs, and resetStateOldLog and the photo callback read those fields afterwards.
 */
package com.mivavan.enhancedcalls.receiver;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.mivavan.enhancedcalls.Config;
import com.mivavan.enhancedcalls.database.Dbhelper;
import com.mivavan.enhancedcalls.model.CallInfo;
import com.mivavan.enhancedcalls.service.MyService;
import com.mivavan.enhancedcalls.utils.AudioUtil;
import com.mivavan.enhancedcalls.utils.BitmapUtil;
import com.mivavan.enhancedcalls.utils.CONST;
import com.mivavan.enhancedcalls.utils.ContactUtils;
import com.mivavan.enhancedcalls.utils.TaskCallBack;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mirivex.R;

import java.util.HashMap;
import java.util.List;

public class GCMService extends IntentService {
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String GCM_ID = "pref_key_gcm_id";
    /**
     * Age limit for waiting logs: 1000 ms × 30 = 30,000 ms, so a log still waiting after 30
     * seconds is marked failed by resetStateOldLog.
     */
    public static final long DEFAULT_TIME_CLEAR_OLD_LOG = 1000l * 30;
    public static final String ACTION_GCM_RECEIVED = "com.mivavan.enhancedcall.ACTION_GCM_RECEIVED";
    /**
     * Key of the extra whose value selects the branch in onMessage; the command constants that
     * follow are the values it checks for.
     */
    public static final String ACTION_CMD = "cmd";
    public static final String PHONE_CALL = "phone_call";
    public static final String PHONE_CALL_ACKNOWLEDGE = "phone_call_ack";
    public static final String ANALYZE_RESULT = "analyze_result";

    public static final String EXTRA_CID_RECEIVER = "cid";
    public static final String EXTRA_STATUS_RECEIVER = "status";
    public static final String EXTRA_PHONE_CALL_SUBJECT = "subject";
    public static final String EXTRA_PHONE_CALL_PRIORIY = "priority";
    public static final String EXTRA_PHONE_CALL_TIME = "time";
    public static final String EXTRA_PHONE_CALL_FROM_NUMBER = "from_number";
    public static final String EXTRA_PHONE_CALL_FROM_NAME = "from_name";
    public static final String EXTRA_PHONE_CALL_MOOD = "mood";
    public static final String EXTRA_PHONE_CALL_PHOTO_ID = "photoid";
    public static final String EXTRA_PHONE_CALL_LAT = "lat";
    public static final String EXTRA_PHONE_CALL_LON = "lon";
    public static final String EXTRA_PHONE_CALL_ADDRESS = "address";

    public GCMService() {
        // IntentService uses this string only as the name of its worker thread.
        super(GCM_SENDER_ID);
    }

    public static final String EXTRA_ANALYZE_ID = "id";

    public static final String FRIEND_NEW = "new_friend";
    public static final String FRIEND_DELETED = "friend_deleted";
    public static final String EXTRA_FRIEND_DELETED_NUMBER = "number";
    public static final String EXTRA_FRIEND_DELETED_ALIAS = "alias";

    /**
     * Same key as EXTRA_FRIEND_DELETED_NUMBER, so both friend notices carry the number under
     * "number".
     */
    public static final String EXTRA_FRIEND_NEW = "number";


    private BitmapUtil mBitmapUtil;


    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        Log.d("GCM", "onHandleIntent: " + intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; ignore any message
             * types that are not handled here.
             */
            if ("send_error".equals(messageType)) {
                Log.d("GCM", " Send error: " + extras);
            } else if ("deleted_messages".equals(messageType)) {
                Log.d("GCM", " Delete: " + extras);
            } else if ("gcm".equals(messageType)) {
                // Only messages typed "gcm" reach command handling; send errors and
                // deleted-message notices are just logged.
                onMessage(this, intent);
            }
        }
    }

    protected void onRegistered(Context context, String registrationId) {

        // Announces registration by broadcasting ACTION_GCM_RECEIVED; the intent carries no
        // extras.
        context.sendBroadcast(new Intent(ACTION_GCM_RECEIVED));
    }

    /**
     * Method called on device un-registered
     */
    protected void onUnregistered(Context context, String registrationId) {
    }

    protected void onMessage(Context context, Intent intent) {
        String cmd = intent.getStringExtra(ACTION_CMD);
        // A message with no command, or an empty one, is dropped before any database access.
        if (TextUtils.isEmpty(cmd))
            return;
        // Starts true; only the contact filter below can turn it off, and then the announced call
        // is ignored and nothing is stored.
        boolean flagCallWithEnhancedCall = true;
        mDbhelper = Dbhelper.getInstance(context);
        mBitmapUtil = BitmapUtil.getInstance(context);
        if (cmd.equals(PHONE_CALL)) {
            Log.e("Message", cmd);
            String cid = intent.getStringExtra(EXTRA_CID_RECEIVER);
            String number = intent.getStringExtra(EXTRA_PHONE_CALL_FROM_NUMBER);
            // When the show-message setting is on, announcements are kept only for numbers found
            // in the contact list.
            if (Config.getIsShowMessageEnhancall(context)
                    && !ContactUtils.incomingNumberIsInContactList(context,
                    number)) {
                flagCallWithEnhancedCall = false;
            }
            if (flagCallWithEnhancedCall) {
                // Priority and mood arrive as string extras and are parsed as integers, while the
                // time is read as a long that defaults to the current time when absent.
                int priority = Integer.parseInt(intent
                        .getStringExtra(EXTRA_PHONE_CALL_PRIORIY));
                String subject = intent.getStringExtra(EXTRA_PHONE_CALL_SUBJECT);
                long time = intent.getLongExtra(EXTRA_PHONE_CALL_TIME,
                        System.currentTimeMillis());

                // Forced ringing needs all three: a high-priority call, the force-ring setting on,
                // and a number in the force-ring map. The flag saved here is what
                // IncomingCallReceiver checks when the call ends, to restore volume and ringer
                // mode.
                if (priority == CallInfo.HIGH && Config.getForceRing(context)) {
                    HashMap<String, Boolean> hashContactForceRing = Dbhelper.getInstance(this).getHashContactForceRing();
                    if (hashContactForceRing.containsKey(number)) {
                        Log.e("ChangeSound", "Change");
                        Config.setIsHighPriorityCall(context, CONST.HIGH_PRIORITY_CALL);
                        AudioUtil.setProfileWhenHighPrioriy(context);
                    }
                }
                int mood = Integer.parseInt(intent
                        .getStringExtra(EXTRA_PHONE_CALL_MOOD));
                final String uidPhoto = intent
                        .getStringExtra(EXTRA_PHONE_CALL_PHOTO_ID);
                // -1 marks missing coordinates. Both strings must be non-empty to be parsed; for
                // example lat "10.5" with lon "" leaves both at -1.
                double lat = -1;
                double lon = -1;
                if (!intent.getStringExtra(EXTRA_PHONE_CALL_LAT).equals("") && !intent.getStringExtra(EXTRA_PHONE_CALL_LON).equals("")) {
                    lat = Double.parseDouble(intent
                            .getStringExtra(EXTRA_PHONE_CALL_LAT));
                    lon = Double.parseDouble(intent
                            .getStringExtra(EXTRA_PHONE_CALL_LON));
                }
                String address = intent.getStringExtra(EXTRA_PHONE_CALL_ADDRESS);
                // The photo downloads asynchronously, and the log below is inserted without
                // waiting for it; a failed download is only logged.
                if (!TextUtils.isEmpty(uidPhoto)) {
                    ServerApi.getInstance(context).downloadImage(uidPhoto,
                            new TaskCallBack.SimpleTaskCallback<Void>() {


                                @Override
                                public void onSuccess(Void result) {
                                    Log.e("Success", "Success download");
                                    // Uses the mBitmapUtil field that onMessage set before
                                    // starting the download.
                                    mBitmapUtil.saveBitmapFixUI(uidPhoto);
                                }

                                @Override
                                public void onFail(Throwable exception) {
                                    Log.e("Fail", "Fail download");

                                }

                            });
                }
                // state 3: waiting for the call
                CallInfo callInfo = new CallInfo(0, number, priority, subject,
                        time, mood, CallInfo.WAITING_TO_DISPLAY, uidPhoto, lat, lon, address);

                // The cid stays with the log so that IncomingCallReceiver can send it back as an
                // acknowledgement when the matching call rings.
                callInfo.setCid(cid);
                mDbhelper.insertNewLog(callInfo);
                // Runs after each insert, so stale waiting logs are marked failed whenever a new
                // call is announced.
                resetStateOldLog();
            }
        } else if (cmd.equals(ANALYZE_RESULT)) {
            Log.e("receive notification from server", "CMd : " + cmd);
            final String id_analyzeResult = intent.getStringExtra(GCMService.EXTRA_ANALYZE_ID);
            // The fetched result string is not read; success only triggers the
            // "action_update_useec" broadcast, and a failure sends nothing.
            ServerApi.getInstance(this).getAnalyzeFriend(id_analyzeResult, new TaskCallBack.SimpleTaskCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Intent intentBroadcast = new Intent("action_update_useec");
                    GCMService.this.sendBroadcast(intentBroadcast);
                }

                @Override
                public void onFail(Throwable exception) {

                }
            });
        } else if (cmd.equals(FRIEND_DELETED)) {
            Log.e("receive notification from server", "CMd : " + cmd);
            String number_after_standardized = intent.getStringExtra(EXTRA_FRIEND_DELETED_NUMBER);

            // The update broadcast goes out only after the delete returns; any throwable is
            // printed and the broadcast is skipped.
            try {
                Dbhelper.getInstance(context).deleteDataContactInfo(number_after_standardized);

                Intent intentBroadcastUpdate = new Intent("action_update_useec");
                sendBroadcast(intentBroadcastUpdate);

            } catch (Throwable e1) {
                e1.printStackTrace();
            }
        } else if (cmd.equals(FRIEND_NEW)) {
            Log.e("receive notification from server", "CMd : " + cmd);
            String number_after_standardized = intent.getStringExtra(EXTRA_FRIEND_DELETED_NUMBER);

            try {
                // New friends are stored with the CONST.APP_USE_EC marker, and the same update
                // broadcast follows only on success.
                Dbhelper.getInstance(context).addDataToTableContactInfo(number_after_standardized, CONST.APP_USE_EC);

                Intent intentBroadcastUpdate = new Intent("action_update_useec");
                sendBroadcast(intentBroadcastUpdate);

            } catch (Throwable e1) {
                e1.printStackTrace();
            }
        } else if (cmd.equals(PHONE_CALL_ACKNOWLEDGE)) {
            int status = CONST.STATUS_MESSAGE_CALLER_NOT_DELIVERED;
            status = Integer.parseInt(intent.getStringExtra(EXTRA_STATUS_RECEIVER));
            // Delivery counts only when this device still holds a caller cid that matches the
            // notification's cid, ignoring case. The stored cid is then reset to CID_EMPTY, so a
            // later acknowledgement cannot match the same call. With no stored cid the view shows
            // not delivered, and nothing is reset.
            if (status == CONST.STATUS_MESSAGE_CALLER_DELIVERED) {
                String cidNotification = intent.getStringExtra(EXTRA_CID_RECEIVER);
                String cidCaller = Config.getCIDCaller(context);
                if (!cidCaller.equalsIgnoreCase(CONST.CID_EMPTY)) {
                    if (cidCaller.equalsIgnoreCase(cidNotification)) {
                        serviceChangeStatusFloatingView(context, R.string.txt_status_floating_view_delievered);
                    } else {
                        serviceChangeStatusFloatingView(context, R.string.txt_status_floating_view_not_delivered);
                    }
                    Config.setCIDCaller(context, CONST.CID_EMPTY);

                } else {
                    serviceChangeStatusFloatingView(context, R.string.txt_status_floating_view_not_delivered);
                }
            } else {
                // Any other status shows not delivered and clears the stored caller cid.
                serviceChangeStatusFloatingView(context, R.string.txt_status_floating_view_not_delivered);
                Config.setCIDCaller(context, CONST.CID_EMPTY);
            }

        }

    }

    private void serviceChangeStatusFloatingView(Context context, int idRes) {
        // Resolves the string resource to text before handing it to MyService.
        MyService.changStatusFloatingView(context, context.getString(idRes));
    }

    private Dbhelper mDbhelper;

    protected void onError(Context context, String errorId) {
        // TODO handle error if cannot register device
    }

    // Marks waiting logs older than DEFAULT_TIME_CLEAR_OLD_LOG with state 1 (error)
    private void resetStateOldLog() {
        List<CallInfo> infos = mDbhelper.getAllWaitingLog();
        for (CallInfo info : infos) {
            // Example: a log stamped 31,000 ms ago exceeds 30,000 and becomes FAILED_DISPLAY_MSG,
            // while one exactly 30,000 ms old stays waiting because the test is strictly greater.
            if (System.currentTimeMillis() - info.getTimeStamp() > DEFAULT_TIME_CLEAR_OLD_LOG) {
                mDbhelper.updateLogResult(info.getId(), CallInfo.FAILED_DISPLAY_MSG);
            }
        }


    }
}
