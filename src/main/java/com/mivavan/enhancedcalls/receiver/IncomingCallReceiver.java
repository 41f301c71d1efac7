/*
 * Reacts to phone state broadcasts by linking a ringing call to a call announced earlier by push
 * message. When no call is active, handleCall compares the incoming number with waiting call logs.
 * On a match it acknowledges the log's cid to the server, marks the log shown, shows the floating
 * info and sets the in-call flag. When the state returns to idle with that flag set, the flag is
 * cleared, the floating view is removed, and audio settings changed for a high-priority call are
 * restored from saved values.
 */
package com.mivavan.enhancedcalls.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.mivavan.enhancedcalls.Config;
import com.mivavan.enhancedcalls.database.Dbhelper;
import com.mivavan.enhancedcalls.model.CallInfo;
import com.mivavan.enhancedcalls.service.MyService;
import com.mivavan.enhancedcalls.utils.AudioUtil;
import com.mivavan.enhancedcalls.utils.CONST;
import com.mivavan.enhancedcalls.utils.PhoneUtils;
import com.mivavan.enhancedcalls.utils.TaskCallBack;

import java.util.List;

public class IncomingCallReceiver extends BroadcastReceiver {

    public IncomingCallReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getExtras().getString(
                TelephonyManager.EXTRA_STATE);
        if (intent != null) {
            String action = intent.getAction();
            if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                String number = intent
                        .getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

                // Idle while the in-call flag is set means a matched call has just ended.
                if (TelephonyManager.EXTRA_STATE_IDLE
                        .equalsIgnoreCase(state)
                        && Config.isInCall(context)) {
                    Config.toogleCallState(context, false);
                    MyService.cancelFloatingInfo(context);
                    // Volume and ringer mode are restored only when GCMService flagged the call as
                    // high priority, and the flag is reset so the next call does not restore
                    // again.
                    if (Config.getIsHighPriorityCall(context) == CONST.HIGH_PRIORITY_CALL) {
                        Log.e("RevertSound", "Revert");
                        AudioUtil.setVolumeValue(context,
                                Config.getVolumePercent(context));
                        AudioUtil.setRingerMode(context,
                                Config.getModeProfileDevice(context));
                        Config.setIsHighPriorityCall(context,
                                CONST.NOT_HIGH_PRIORITY_CALL);
                    }
                } else if (!Config.isInCall(context)) {
                    handleCall(context, number);
                }
                // An idle state removes the floating view whether or not a matched call was in
                // progress.
                if (TelephonyManager.EXTRA_STATE_IDLE
                        .equalsIgnoreCase(state)) {
                    MyService.cancelFloatingInfo(context);
                }
            }
        }
    }

    void handleCall(Context context, String number) {

        if (number != null) {
            Dbhelper db = Dbhelper.getInstance(context);
            List<CallInfo> infos = db
                    .getWaitingLogLimitBy(3);
            String temp = PhoneUtils.normalizePhoneNumber(context, number);

            for (CallInfo info : infos) {
                Log.e("IncommingReceiver", "number " + number + " number 2 " + temp + "number from sever " + info.getToNumber() + " util commpare " + PhoneNumberUtils.compare(temp, info.getToNumber()));
                // The incoming number is normalized and then compared with
                // PhoneNumberUtils.compare, which tolerates formatting differences between the two
                // numbers.
                if (PhoneNumberUtils.compare(temp,
                        info.getToNumber())) {
                    String cid = info.getCid();
                    // A log with an empty cid has nothing to acknowledge; the upload runs
                    // asynchronously and only logs its outcome.
                    if (!cid.equals(CONST.CID_EMPTY)) {
                        ServerApi.getInstance(context).uploadAcknowledge(
                                cid, new TaskCallBack.SimpleTaskCallback<String>() {

                                    @Override
                                    public void onSuccess(
                                            String result) {
                                        Log.e("UploadAcknowledge", "Success");
                                    }

                                    @Override
                                    public void onFail(
                                            Throwable exception) {
                                        Log.e("UploadAcknowledge", "Fail");

                                    }
                                });
                    }
                    Log.e("IncommingReceiver", "show service handle call");
                    // state 2: call matched, result available
                    db.updateLogResult(info.getId(),
                            CallInfo.SUCCESS_DISPLAY_MSG);
                    // Stores the number exactly as the broadcast delivered it, not the normalized
                    // form used for matching.
                    db.updateRawNumber(info.getId(), number);
                    MyService.showFloatingInfo(context, info);
                    Config.toogleCallState(context, true);
                    Config.saveLastestCalllogInfo(context, info.getId(),
                            number);
                    // Only the first matching log is used.
                    break;
                }
            }
        }
    }
}
