/*
 * Wraps Android telephony and the libphonenumber library to place calls, read SIM state, serial,
 * number and country, and convert numbers between formats. getCountryCode is the hub of the number
 * helpers. toNationalPhoneNumber, normalizePhoneNumber(Context, String) and shouldHandleNumber
 * each pass its uppercase SIM country as the default region when parsing. A number without a
 * leading plus is therefore read as local to the SIM's country.
 */
package com.mivavan.enhancedcalls.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.mivavan.enhancedcalls.Config;
import com.mivavan.enhancedcalls.model.CallInfo;
import com.mivavan.enhancedcalls.model.SimInfo;
import com.mivavan.enhancedcalls.service.MyService;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.lang.reflect.Method;

public class PhoneUtils {
    /**
     * When callByEceiver is set, builds a CallInfo from the device's own number (taken from
     * Config), the target and the extra details, and asks MyService to show its floating info
     * before the dialer starts. Otherwise only the call intent is fired.
     */
    public static void makeCall(Context context, String toNumber, boolean callByEceiver,
                                int priority, String content, int mood, String uidPhoto, double lat, double lon, String address, String name) {

        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + toNumber));
        // NEW_TASK is required when startActivity is called from a context that is not an
        // Activity, such as a service or the application context.
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (callByEceiver) {
            CallInfo callInfo = new CallInfo(Config.getMyNumber(context), toNumber, priority, content, 0L);
            callInfo.setMood(mood);
            callInfo.setUidPhoto(uidPhoto);
            callInfo.setLat(lat);
            callInfo.setLon(lon);
            callInfo.setAddress(address);

            MyService.showFloatInfoCallByOwner(context, callInfo, name);
        }
        context.startActivity(callIntent);
    }

    public static String getPhoneNumber(Context context) {
        TelephonyManager telemamanger = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return telemamanger.getLine1Number();
    }

    public static boolean checkSimState(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true only for SIM_STATE_READY; absent and every other state, such as a
        // PIN-locked card, give false.
        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
            return false;
        } else if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            return true;
        }
        return false;
    }

    public static String getSerialSim(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Starts empty so that, if the read throws, for example a SecurityException without
        // phone-state permission, an empty string is returned instead of an exception.
        String serial = "";
        try {
            serial = telephonyManager.getSimSerialNumber();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return serial;
    }

    public static boolean isCannotGetCountryCode(Context context) {
        return TextUtils.isEmpty(getCountryCode(context));
    }

    @SuppressLint("DefaultLocale")
    public static String getCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Uppercased to the region form libphonenumber expects, for example us becomes US; a null
        // result is passed through.
        String cc = tm.getSimCountryIso();
        if (cc != null) {
            cc = cc.toUpperCase();
        }
        return cc;
    }

    public static String toNationalPhoneNumber(Context context, String number) {
        PhoneNumberUtil pu = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber pn = pu.parse(number, getCountryCode(context));
            // Keeps only the national number and drops the country code: with a US SIM, +1
            // 650-253-0000 becomes 6502530000. On any failure the input string is returned
            // unchanged.
            number = String.format("%s", pn.getNationalNumber());

        } catch (NumberParseException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return number;
    }

    public static String normalizePhoneNumber(Context context, String number) {
        return normalizePhoneNumber(number, getCountryCode(context));
    }

    public static String normalizePhoneNumber(String number, String countryCode) {
        PhoneNumberUtil pu = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber pn = pu.parse(number, countryCode);
            // Joins country code and national number with no plus or separators: 650-253-0000 with
            // region US gives 16502530000. If parsing fails, the original string comes back, so
            // output may be in either form.
            number = String.format("%s%s", pn.getCountryCode(), pn.getNationalNumber());

        } catch (NumberParseException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return number;
    }

    public static boolean shouldHandleNumber(Context context, String number) {
        // Defaults to true so that a number that cannot be parsed is still handled.
        boolean shouldHandle = true;

        try {
            PhoneNumberUtil pu = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber pn = pu.parse(number, getCountryCode(context));
            PhoneNumberUtil.PhoneNumberType type = pu.getNumberType(pn);
            // Any other type, such as toll-free or premium rate, returns false.
            shouldHandle = PhoneNumberUtil.PhoneNumberType.FIXED_LINE == type
                    || PhoneNumberUtil.PhoneNumberType.MOBILE == type
                    || PhoneNumberUtil.PhoneNumberType.VOIP == type
                    || PhoneNumberUtil.PhoneNumberType.UNKNOWN == type
            ;
        } catch (NumberParseException e) {
            // Only NumberParseException is caught here, so other exceptions from parsing or type
            // lookup reach the caller.
            e.printStackTrace();
        }
        return shouldHandle;
    }

    public static SimInfo getSIM1(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        SimInfo sim0 = new SimInfo();
        sim0.serial = telephonyManager.getSimSerialNumber();
        sim0.number = telephonyManager.getLine1Number();
        return sim0;
    }

    // Reads the second SIM slot (index 1) through vendor-specific hidden dual SIM methods
    public static SimInfo getSIM2(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        SimInfo sim2 = new SimInfo();
        // getDeclaredMethod sees only methods declared on the runtime class itself, not inherited
        // ones.
        Class<?> telephonyManagerClass = telephonyManager.getClass();
        // Each try block stands alone: a missing method or a failed call ends that block silently
        // and keeps any field already set. If both method families exist, the Ds values, read
        // second, overwrite the Gemini ones.
        try {
            Method getSimSerialNumberGemini = telephonyManagerClass
                    .getDeclaredMethod("getSimSerialNumberGemini",
                            new Class[] { int.class });
            getSimSerialNumberGemini.setAccessible(true);
            String serial1 = (String) getSimSerialNumberGemini
                    .invoke(telephonyManager, 1);
            sim2.serial = serial1;

            Method getLine1NumberGemini = telephonyManagerClass
                    .getDeclaredMethod("getLine1NumberGemini",
                            new Class[] { int.class });
            getLine1NumberGemini.setAccessible(true);
            String number2 = (String) getLine1NumberGemini.invoke(
                    telephonyManager, 1);
            sim2.number = number2;

        } catch (Throwable ex) {
        }

        try {
            Method getSimSerialNumberDs = telephonyManagerClass
                    .getDeclaredMethod("getSimSerialNumberDs",
                            new Class[] { int.class });
            getSimSerialNumberDs.setAccessible(true);
            String serial1 = (String) getSimSerialNumberDs.invoke(
                    telephonyManager, 1);
            sim2.serial = serial1;

            Method getLine1NumberDs = telephonyManagerClass
                    .getDeclaredMethod("getLine1NumberDs",
                            new Class[] { int.class });
            getLine1NumberDs.setAccessible(true);
            String number2 = (String) getLine1NumberDs.invoke(
                    telephonyManager, 1);
            sim2.number = number2;

        } catch (Throwable ex) {
        }
        // Fields keep their SimInfo defaults when neither family of methods is found.
        return sim2;
    }

}
