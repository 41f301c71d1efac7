/*
 * Records a registered number with a long time value and an alias. The constructor passes each
 * argument through its setter, and the alias is read and written through the RegisterNumberLine2
 * accessors.
 */
package com.mivavan.enhancedcalls.model;

public class UserRegisteredInfo {
    private String mNumber;
    private long mTime;
    private String mAlias;

    public UserRegisteredInfo(String number, long time, String alias) {
        setRegisteredNumber(number);
        setTime(time);
        setRegisterNumberLine2(alias);
    }

    public void setRegisteredNumber(String number){
        mNumber = number;
    }

    public String getRegisteredNumber(){
        return mNumber;
    }

    public void setTime(long time){
        mTime = time;
    }

    public long getTime(){
        return mTime;
    }

    public void setRegisterNumberLine2(String numberLine2) {
        mAlias = numberLine2;
    }

    public String getRegisterNumberLine2() {
        return mAlias;
    }
}
