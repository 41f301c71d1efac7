/*
 * Stores and reads the app's persistent settings as static getters and setters over PrefUtils.
 * Each getter and setter pair shares one key, which is a named constant, an inline literal or a
 * string resource. Registration data can be written and read field by field or as a group through
 * saveRegisterInfo and getRegisterInfo, which use the same three keys. Getters supply a fixed
 * default when nothing was stored, so most reads return a usable value; the last call-log number
 * is the exception, with a null default. The class keeps no state of its own, and every value
 * lives in the preference store.
 */
package com.mivavan.enhancedcalls;

import android.content.Context;
import android.media.AudioManager;

import com.mivavan.enhancedcalls.model.CallInfo;
import com.mivavan.enhancedcalls.model.UserRegisteredInfo;
import com.mivavan.enhancedcalls.utils.CONST;
import com.mivavan.enhancedcalls.utils.PrefUtils;
import com.mirivex.R;

public class Config {

    /**
     * Preference key for the caller CID, which getCIDCaller reads with CONST.CID_EMPTY as its
     * default.
     */
    private static final String CID_PHONE_CALLER = "CID_PHONE_CALLER";

    /**
     * Public, unlike the other key constants, so code outside this class can address the
     * second-line number entry directly.
     */
    public static final String PREF_NUMBER_LINE2 = "PREF_NUMBER_LINE2";

    /**
     * is highpriority call
     */
    private static final String IS_HIGH_PRIOTIY_CALL = "IS_HIGH_PRIOTIY_CALL";

    /**
     * contact last ID
     */
    private static final String CONTACT_LASTEST_ID = "CONTACT_LASTEST_ID";

    /**
     * check need upload contact
     */
    private static final String IS_NEED_UPLOAD_CONTACT = "IS_NEED_UPLOAD_CONTACT";
    private static final String JSON_STRING_MD5 = "JSON_STRING_MD5";

    /** Audio mode profile of the device **/
    private static final String MODE_PROFILE = "MODE_PROFILE";
    private static final String VOLUME_PERCENT = "VOLUME_PERCENT";

    /**
     * The literal "PREF_REGISTER" key is shared with toggleRegisteredState, and an unset value
     * means not registered.
     */
    public static boolean isRegistered(Context c) {
        return PrefUtils.getBooleanPreference(c, "PREF_REGISTER", false);
    }

    public static void toggleRegisteredState(Context c, boolean isRegistered) {
        PrefUtils.setBooleanPreference(c, "PREF_REGISTER",
                isRegistered);
    }

    public static void saveMyNumber(Context c, String myNumber) {
        PrefUtils.setStringPreference(c, "PREF_NUMBER", myNumber);
    }

    /**
     * Returns an empty string, not null, before any number is saved.
     */
    public static String getMyNumber(Context c) {
        return PrefUtils.getStringPreference(c, "PREF_NUMBER", "");
    }

    public static void saveNumberLine2(Context c, String numberLine2) {
        PrefUtils.setStringPreference(c, PREF_NUMBER_LINE2, numberLine2);
    }

    public static String getNumberLine2(Context c) {
        return PrefUtils.getStringPreference(c, PREF_NUMBER_LINE2, "");
    }

    public static void saveTimeRegistered(Context c, long time) {
        PrefUtils.setLongPreference(c, "PREF_TIME_REGISTER", time);
    }

    public static long getTimeRegistered(Context c) {
        return PrefUtils.getLongPreference(c, "PREF_TIME_REGISTER", 0);
    }

    /**
     * Writes the same three keys as saveMyNumber, saveNumberLine2 and saveTimeRegistered, so
     * either route can be used and getRegisterInfo sees the result.
     */
    public static void saveRegisterInfo(Context c, String number, String numberline2, long time) {
        PrefUtils.setStringPreference(c, "PREF_NUMBER", number);
        PrefUtils.setStringPreference(c, PREF_NUMBER_LINE2, numberline2);
        PrefUtils.setLongPreference(c, "PREF_TIME_REGISTER", time);
    }

    /**
     * Reads the three registration keys with defaults of empty string, empty string and 0;
     * UserRegisteredInfo takes the time before the second-line number, unlike the order in
     * saveRegisterInfo.
     */
    public static UserRegisteredInfo getRegisterInfo(Context c) {
        String number = PrefUtils.getStringPreference(c, "PREF_NUMBER", "");
        String numberLine2 = PrefUtils.getStringPreference(c, PREF_NUMBER_LINE2, "");
        long time = PrefUtils.getLongPreference(c, "PREF_TIME_REGISTER", 0);
        return new UserRegisteredInfo(number, time, numberLine2);
    }

    /**
     * Reads the PREF_IN_CALL flag set by toogleCallState, which is false when never written.
     */
    public static boolean isInCall(Context c) {
        return PrefUtils.getBooleanPreference(c, "PREF_IN_CALL", false);
    }

    public static void toogleCallState(Context c, boolean isCalling) {
        PrefUtils.setBooleanPreference(c, "PREF_IN_CALL", isCalling);
    }

    public static boolean getForceRing(Context c) {
        // The key comes from a string resource, so it is resolved through the Context on each
        // call; an unset value reads as false.
        String key = c.getString(R.string.pref_force_ring);
        return PrefUtils.getBooleanPreference(c, key, false);
    }

    public static boolean getIsShowMessageEnhancall(Context c) {
        String key = c.getString(R.string.pref_show_msg_enhancall);
        return PrefUtils.getBooleanPreference(c, key, false);
    }

    /**
     * Compile-time switches, both off.
     */
    public static final boolean FEATURE_PIC = false;
    public static final boolean FEATURE_EMOJI = false;

    public static void saveLastestCalllogInfo(Context ctx, long id, String number) {

        // Strips spaces and dashes before storing, so "012 345-678" is saved as "012345678"; a
        // null number throws NullPointerException here and nothing is stored.
        number = number.replaceAll(" ", "");
        number = number.replaceAll("-", "");

        PrefUtils.setLongPreference(ctx, "PREF_LASTEST_CALLLOG_ID", id);
        PrefUtils.setStringPreference(ctx, "PREF_LASTEST_CALLLOG_NUMBER", number);
    }

    public static CallInfo getLastestCalllogInfo(Context ctx) {

        // Unset values give id 0 and a null number, so callers must handle a null number.
        long lastCallLogId = PrefUtils.getLongPreference(ctx, "PREF_LASTEST_CALLLOG_ID", 0);
        String lastCallLogNumber = PrefUtils.getStringPreference(ctx,
                "PREF_LASTEST_CALLLOG_NUMBER", null);
        // Only the id and the number come from storage; the remaining CallInfo fields are fixed
        // zeros, empty strings, CONST.MOOD_NONE and -1 values.
        CallInfo callInfo = new CallInfo(lastCallLogId, lastCallLogNumber, 0,
                "", 0, CONST.MOOD_NONE, 0, "", -1, -1, "");

        return callInfo;
    }

    public static void clearLastestCalllogInfo(Context ctx) {

        // Clears both keys that saveLastestCalllogInfo writes, so the id and the number are reset
        // together.
        PrefUtils.clearPref(ctx, "PREF_LASTEST_CALLLOG_ID");
        PrefUtils.clearPref(ctx, "PREF_LASTEST_CALLLOG_NUMBER");
    }

    /**
     * Stores a ringer mode int as given; getModeProfileDevice falls back to
     * AudioManager.RINGER_MODE_NORMAL.
     */
    public static void setModeProfileDevice(Context ctx, int mode) {

        PrefUtils.setIntPreference(ctx, MODE_PROFILE, mode);
    }

    /**
     * Returns RINGER_MODE_NORMAL until setModeProfileDevice has stored a value.
     */
    public static int getModeProfileDevice(Context ctx) {

        int mode = PrefUtils.getIntPreference(ctx, MODE_PROFILE,
                AudioManager.RINGER_MODE_NORMAL);
        return mode;
    }

    public static void setVolumePercent(Context ctx, int percentVol) {

        // There is no range check, so the percent is stored exactly as passed.
        PrefUtils.setIntPreference(ctx, VOLUME_PERCENT, percentVol);
    }

    public static int getVolumePercent(Context ctx) {

        // Defaults to 0 when nothing was stored.
        int percentVol = PrefUtils.getIntPreference(ctx, VOLUME_PERCENT, 0);
        return percentVol;
    }



    /**
     * Priority is kept as an int flag rather than a boolean; compare it against
     * CONST.NOT_HIGH_PRIORITY_CALL, the default on read.
     */
    public static void setIsHighPriorityCall(Context ctx, int isHighPriority) {

        PrefUtils.setIntPreference(ctx, IS_HIGH_PRIOTIY_CALL, isHighPriority);
    }

    public static int getIsHighPriorityCall(Context ctx) {

        int isHighPriority = PrefUtils.getIntPreference(ctx, IS_HIGH_PRIOTIY_CALL,
                CONST.NOT_HIGH_PRIORITY_CALL);
        return isHighPriority;
    }


    /**
     * Stores the int id under CONTACT_LASTEST_ID, and reads default to 0.
     */
    public static void setContactLastedIdValue(Context ctx, int idValue) {

        PrefUtils.setIntPreference(ctx, CONTACT_LASTEST_ID, idValue);
    }

    public static int getContactLastedIdValue(Context ctx) {

        int idValue = PrefUtils.getIntPreference(ctx, CONTACT_LASTEST_ID, 0);
        return idValue;
    }

    public static void setIsNeedUpLoadContact(Context ctx, int isNeedUpload) {

        PrefUtils.setIntPreference(ctx, IS_NEED_UPLOAD_CONTACT, isNeedUpload);
    }

    public static int getIsNeedUpLoadContact(Context ctx) {

        // An unset flag reads as CONST.NEED_UPLOAD_CONTACT rather than zero.
        int isNeedUpload = PrefUtils.getIntPreference(ctx, IS_NEED_UPLOAD_CONTACT, CONST.NEED_UPLOAD_CONTACT);
        return isNeedUpload;
    }

    /**
     * JSON_STRING_MD5 and JSON_NAME_MD5 are separate keys, so the two hashes are tracked
     * independently; both read as an empty string when unset.
     */
    public static void setJsonStringMD5(Context ctx, String md5) {

        PrefUtils.setStringPreference(ctx, JSON_STRING_MD5, md5);
    }

    public static String getJsonStringMD5(Context ctx) {

        String md5 = PrefUtils.getStringPreference(ctx, JSON_STRING_MD5, "");
        return md5;
    }

    public static String getCIDCaller(Context ctx) {

        // An unset value reads as CONST.CID_EMPTY, not as an empty string or null.
        String cid = PrefUtils.getStringPreference(ctx, CID_PHONE_CALLER, CONST.CID_EMPTY);
        return cid;
    }

    public static void setCIDCaller(Context ctx, String cid) {

        PrefUtils.setStringPreference(ctx, CID_PHONE_CALLER, cid);
    }

    private static final String IS_FIRST_RUN = "IS_FIRST_RUN";

    public static boolean getIsFirstRun(Context ctx) {

        // An unset value reads as false, so a first run is reported only after setIsFirstRun(ctx,
        // true) has been called.
        boolean isFirst = PrefUtils.getBooleanPreference(ctx, IS_FIRST_RUN, false);
        return isFirst;
    }

    public static void setIsFirstRun(Context ctx, boolean isFirstRun) {

        PrefUtils.setBooleanPreference(ctx, IS_FIRST_RUN, isFirstRun);
    }

    private static final String SERIAL_SIM = "SERIAL_SIM";

    public static String getSerialSim(Context ctx) {

        // Returns an empty string until setSerialSim stores a value.
        String serialSim = PrefUtils.getStringPreference(ctx, SERIAL_SIM, "");
        return serialSim;
    }

    public static void setSerialSim(Context ctx, String serialSim) {

        PrefUtils.setStringPreference(ctx, SERIAL_SIM, serialSim);
    }

    private static final String JSON_NAME_MD5 = "JSON_NAME_MD5";

    public static String getJsonNameMD5(Context ctx) {

        String nameMD5 = PrefUtils.getStringPreference(ctx, JSON_NAME_MD5, "");
        return nameMD5;
    }

    public static void setJsonNameMD5(Context ctx, String nameMD5) {

        PrefUtils.setStringPreference(ctx, JSON_NAME_MD5, nameMD5);
    }
}
