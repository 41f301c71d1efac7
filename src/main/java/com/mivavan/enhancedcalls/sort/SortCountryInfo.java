/*
 * Sorts countries alphabetically by country name using a case-insensitive String comparison.
 */
package com.mivavan.enhancedcalls.sort;

import com.mivavan.enhancedcalls.model.CountryInfo;

import java.util.Comparator;

public class SortCountryInfo implements Comparator<CountryInfo> {

    @Override
    public int compare(CountryInfo lhs, CountryInfo rhs) {
        return lhs.getCountryName().compareToIgnoreCase(rhs.getCountryName());
    }

}
