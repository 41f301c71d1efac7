/*
 * Sorts contacts by normalized name using a new default-locale Collator at secondary strength, so
 * letter case is ignored while accents still tell names apart.
 */
package com.mivavan.enhancedcalls.sort;

import com.mivavan.enhancedcalls.model.ContactInfo;

import java.text.Collator;
import java.util.Comparator;

public class SortContactInfo implements Comparator<ContactInfo> {

    @Override
    public int compare(ContactInfo lhs, ContactInfo rhs) {
        Collator myCollator = Collator.getInstance();
        myCollator.setStrength(Collator.SECONDARY);
        return myCollator.compare(lhs.getNormalizeName(), rhs.getNormalizeName());
    }

}
