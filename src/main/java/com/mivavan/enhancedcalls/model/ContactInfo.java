/*
 * Holds a contact's name, number and normalize name as plain strings; the constructors and setters
 * store values without checks.
 */
package com.mivavan.enhancedcalls.model;

public class ContactInfo {

    private String mName;
    private String mNumber;
    private String mNormalizeName;

    /**
     * Leaves all three fields null until the setters are called.
     */
    public ContactInfo(){}

    public ContactInfo(String name, String number, String normalizeName) {
        mName = name;
        mNumber = number;
        mNormalizeName = normalizeName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNormalizeName(String value) {
        mNormalizeName = value;
    }

    public String getNormalizeName() {
        return mNormalizeName;
    }


}
