/*
 * Models one call entry with its numbers, priority, subject message, timestamp, mood, result
 * state, photo id and location, and passes it between Android components as a Parcelable.
 * Instances come from a five-argument constructor built from a sender and recipient number, from
 * the row constructors that also take an id and a stored result, or from a Parcel through CREATOR.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order, because
 * a Parcel is read positionally. getTextPriority turns the priority code into a localized label.
 */
package com.mivavan.enhancedcalls.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.mirivex.R;

public class CallInfo implements Parcelable {


    /**
     * Values for mStateCall. They share the numbers 1 to 3 with the priority levels below, so a
     * bare int only has meaning together with the field it came from.
     */
    public static final int FAILED_DISPLAY_MSG = 1;
    public static final int SUCCESS_DISPLAY_MSG = 2;
    public static final int WAITING_TO_DISPLAY = 3;
    public static final int LOW = 1;
    public static final int MEDIUM = 2;
    public static final int HIGH = 3;
    public static final int CRITICAL = 4;
    public static final int NONE = -1;
    /**
     * Android calls this to rebuild single instances and arrays when unparceling; createFromParcel
     * delegates to the Parcel constructor.
     */
    public static final Creator<CallInfo> CREATOR = new Creator<CallInfo>() {
        @Override
        public CallInfo[] newArray(int size) {
            return new CallInfo[size];
        }

        @Override
        public CallInfo createFromParcel(Parcel p) {
            return new CallInfo(p);
        }
    };
    private long mId;
    private String mCid;
    private String mMyNumber;
    protected String mToNumber;
    private String mRawNumber;
    private int mPriority;
    private String mMessage;
    private long mTimeStamp;
    /**
     * Instances from the five-argument constructor keep this default; the row constructors
     * overwrite it with the stored result.
     */
    private int mStateCall = WAITING_TO_DISPLAY;
    private int mMood;
    private String mUidPhoto;
    private double mLat;
    private double mLon;
    private String mAddress;

    public CallInfo(String from, String to, int priority, String message, long timestamp) {
        mMyNumber = from;
        mToNumber = to;
        mPriority = priority;
        mMessage = message;
        mTimeStamp = timestamp;
    }

    /**
     * Builds an entry from stored row values: the sender number becomes an empty string, the title
     * becomes the message, and result is stored as the call state.
     */
    public CallInfo(long id, String number, int priority, String title, long timestamp, int mood, int result,
                    String uid, double lat, double lon, String address) {
        this("", number, priority, title, timestamp);
        mStateCall = result;
        setId(id);
        setMood(mood);
        setUidPhoto(uid);
        setLat(lat);
        setLon(lon);
        setAddress(address);
    }

    /**
     * Same as the row constructor above, plus the raw number; no other constructor sets it.
     */
    public CallInfo(long id, String number, int priority, String title, long timestamp, int mood, int result,
                    String uid, double lat, double lon, String address, String rawNumber) {
        this(id, number, priority, title, timestamp, mood, result, uid, lat, lon, address);
        setRawNumber(rawNumber);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other misreads every later field.
     */
    public CallInfo(Parcel input) {
        mMyNumber = input.readString();
        mToNumber = input.readString();
        mPriority = input.readInt();
        mStateCall = input.readInt();
        mMessage = input.readString();
        mTimeStamp = input.readLong();
        mMood = input.readInt();
        mUidPhoto = input.readString();
        mLat = input.readDouble();
        mLon = input.readDouble();
        mAddress = input.readString();
    }

    public void setMyNumber(String myNumber) {
        mMyNumber = myNumber;
    }

    public String getMyNumber() {
        return mMyNumber;
    }

    public void setToNumber(String toNumber) {
        mToNumber = toNumber;
    }

    public String getToNumber() {
        return mToNumber;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setTimeStamp(long timeStamp) {
        mTimeStamp = timeStamp;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public void setStateCall(int stateCall) {
        mStateCall = stateCall;
    }

    public int getStateCall() {
        return mStateCall;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public long getId() {
        return mId;
    }

    public String getCid() {
        return mCid;
    }

    public void setCid(String cid) {
        this.mCid = cid;
    }

    public int getMood() {
        return mMood;
    }

    public void setMood(int mood) {
        this.mMood = mood;
    }

    public String getUidPhoto() {
        return mUidPhoto;
    }

    public void setUidPhoto(String mUidPhoto) {
        this.mUidPhoto = mUidPhoto;
    }

    public double getLat() {
        return mLat;
    }

    public void setLat(double value) {
        mLat = value;
    }

    public double getLon() {
        return mLon;
    }

    public void setLon(double value) {
        mLon = value;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String value) {
        mAddress = value;
    }

    /**
     * Labels the priority stored in this instance.
     */
    public String getTextPriority(Context context) {
        return getTextPriority(context, mPriority);
    }

    /**
     * Maps LOW, MEDIUM and HIGH to their strings; every other value, for example 4 or 0, falls
     * through to the critical string.
     */
    public String getTextPriority(Context context, int priority) {
        return priority == LOW ? context.getString(R.string.low) :
                priority == MEDIUM ? context.getString(R.string.medium) :
                        priority == HIGH ? context.getString(R.string.high) :
                                context.getString(R.string.critical);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries no special objects such as file descriptors.
        return 0;
    }

    /**
     * The write order here is the format that the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mMyNumber);
        dest.writeString(mToNumber);
        dest.writeInt(mPriority);
        dest.writeInt(mStateCall);
        dest.writeString(mMessage);
        dest.writeLong(mTimeStamp);
        dest.writeInt(mMood);
        dest.writeString(mUidPhoto);
        dest.writeDouble(mLat);
        dest.writeDouble(mLon);
        dest.writeString(mAddress);
    }

    public String getRawNumber() {
        return mRawNumber;
    }

    public void setRawNumber(String rawNumber) {
        mRawNumber = rawNumber;
    }
}
