/*
 * Extends CallInfo with a name and an optional list of numbers, so a suggested contact can be
 * handled as a call entry. Both constructors fill the inherited fields with placeholders: id,
 * priority, timestamp and result are 0, message, photo id and address are empty, and latitude and
 * longitude are -1.
 */
package com.mivavan.enhancedcalls.model;

import com.mivavan.enhancedcalls.utils.CONST;

import java.util.List;

public class SuggestionCallInfo extends CallInfo {
    private String mName;
    private List<String> mNumbers;

    public SuggestionCallInfo(String number, String name) {
        // Priority 0 matches none of LOW to CRITICAL, so getTextPriority gives the critical label
        // for a suggestion.
        super(0, number, 0, "", 0, CONST.MOOD_NONE, 0, "", -1, -1, "");
        setName(name);
    }

    /**
     * Also stores the numbers list; the two-argument constructor leaves it null.
     */
    public SuggestionCallInfo(List<String> numbers, String number, String name){

        super(0, number, 0, "", 0, CONST.MOOD_NONE, 0, "", -1, -1, "");
        setName(name);
        setNumbers(numbers);
    }

    /**
     * @return the mName
     */
    public String getName() {
        return mName;
    }

    /**
     * @param mName the mName to set
     */
    public void setName(String mName) {
        this.mName = mName;
    }

    /**
     * Two suggestions are equal when their to-numbers match; names and number lists are ignored,
     * and any object that is not a SuggestionCallInfo gives false.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof SuggestionCallInfo){
            SuggestionCallInfo temp = (SuggestionCallInfo) o;
            if(temp.getToNumber().equals(this.getToNumber()))
                return true;
        }

        return false;
    }

    public List<String> getNumbers() {
        return mNumbers;
    }

    /**
     * Stores the caller's list itself, so the caller's later changes to it show here.
     */
    public void setNumbers(List<String> mNumbers) {
        this.mNumbers = mNumbers;
    }
}
