/*
 * Describes a country by a code string, a display name and an int region code, and formats itself
 * as the name followed by the region code. The setters replace fields without validation.
 */
package com.mivavan.enhancedcalls.model;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class CountryInfo {
    private String mCountryName;
    private String mCountryCode;
    private int mCodeRegion;

    public CountryInfo(String countryCode, String countryName, int codeRegion){
        mCountryCode = countryCode;
        mCountryName = countryName;
        mCodeRegion = codeRegion;
    }
    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String mCountryCode) {
        this.mCountryCode = mCountryCode;
    }

    public String getCountryName() {
        return mCountryName;
    }

    public void setCountryName(String mCountryName) {
        this.mCountryName = mCountryName;
    }

    public int getCodeRegion() {
        return mCodeRegion;
    }

    public void setCodeRegion(int mCodeRegion) {
        this.mCodeRegion = mCodeRegion;
    }

    @Override
    public String toString() {
        PhoneNumberUtil.getInstance();
        // Formats the name and mCodeRegion, not mCountryCode; for example, the name "France" with
        // code region 33 gives "France (+33)".
        return String.format("%s (+%s)", getCountryName(), getCodeRegion());
    }
}
