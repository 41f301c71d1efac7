/*
 * Builds a fixed table of countries and returns it as a new list on every call. Each entry holds a
 * two-letter code, an English name and a numeric value. The table is plain data with no lookup
 * logic, so any search, sort or filter is up to the caller. Entries run in case-insensitive
 * alphabetical order of name. Several numeric values are shared by more than one entry, and four
 * entries have an empty two-letter code, so neither the code nor the number is a unique key.
 */
package com.mivavan.enhancedcalls.utils;

import com.mivavan.enhancedcalls.model.CountryInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state; its only declared member is a static factory, so it is used without creating an
 * instance.
 */
public class MyLocalteUtil {

    /**
     * Rebuilds every entry from scratch on each call, with no caching, so each call allocates a
     * new list and new CountryInfo objects; a caller that searches the table often can keep the
     * returned list instead of calling again.
     */
    public static List<CountryInfo> getInitCountryCode() {
        // A mutable ArrayList is returned, so a caller may sort, remove or add entries without
        // changing what other callers get on their next call.
        List<CountryInfo> result = new ArrayList<CountryInfo>();
        result.add(new CountryInfo("AF", "Afghanistan", 93));
        result.add(new CountryInfo("AL", "Albania", 355));
        result.add(new CountryInfo("DZ", "Algeria", 213));
        // Numeric values range from 1 up to four digits, as here, with 1876 the largest in the
        // table, so a field or formatter holding them must not assume three digits at most.
        result.add(new CountryInfo("AS", "American Samoa", 1684));
        result.add(new CountryInfo("AD", "Andorra", 376));
        result.add(new CountryInfo("AO", "Angola", 244));
        result.add(new CountryInfo("AI", "Anguilla", 1264));
        // Antarctica shares 672 with Norfolk Island further down, so a first-match search by
        // number returns Antarctica and never reaches Norfolk Island.
        result.add(new CountryInfo("AQ", "Antarctica", 672));
        result.add(new CountryInfo("AG", "Antigua and Barbuda", 1268));
        result.add(new CountryInfo("AR", "Argentina", 54));
        result.add(new CountryInfo("AM", "Armenia", 374));
        result.add(new CountryInfo("AW", "Aruba", 297));
        // 61 is used by Australia, Christmas Island and Cocos (Keeling) Islands; Australia comes
        // first, so a first-match search for 61 yields AU.
        result.add(new CountryInfo("AU", "Australia", 61));
        result.add(new CountryInfo("AT", "Austria", 43));
        result.add(new CountryInfo("AZ", "Azerbaijan", 994));
        result.add(new CountryInfo("BS", "Bahamas", 1242));
        result.add(new CountryInfo("BH", "Bahrain", 973));
        result.add(new CountryInfo("BD", "Bangladesh", 880));
        result.add(new CountryInfo("BB", "Barbados", 1246));
        result.add(new CountryInfo("BY", "Belarus", 375));
        result.add(new CountryInfo("BE", "Belgium", 32));
        result.add(new CountryInfo("BZ", "Belize", 501));
        result.add(new CountryInfo("BJ", "Benin", 229));
        result.add(new CountryInfo("BM", "Bermuda", 1441));
        result.add(new CountryInfo("BT", "Bhutan", 975));
        result.add(new CountryInfo("BO", "Bolivia", 591));
        result.add(new CountryInfo("BA", "Bosnia and Herzegovina", 387));
        result.add(new CountryInfo("BW", "Botswana", 267));
        result.add(new CountryInfo("BR", "Brazil", 55));
        result.add(new CountryInfo("IO", "British Indian Ocean Territory", 246));
        result.add(new CountryInfo("VG", "British Virgin Islands", 1284));
        result.add(new CountryInfo("BN", "Brunei", 673));
        result.add(new CountryInfo("BG", "Bulgaria", 359));
        result.add(new CountryInfo("BF", "Burkina Faso", 226));
        result.add(new CountryInfo("MM", "Burma (Myanmar)", 95));
        result.add(new CountryInfo("BI", "Burundi", 257));
        result.add(new CountryInfo("KH", "Cambodia", 855));
        result.add(new CountryInfo("CM", "Cameroon", 237));
        // Canada, Puerto Rico and United States all carry 1. Because entries are ordered by name,
        // a first-match search for 1 returns Canada rather than United States; matching on the
        // two-letter code, such as US, picks the intended entry.
        result.add(new CountryInfo("CA", "Canada", 1));
        result.add(new CountryInfo("CV", "Cape Verde", 238));
        result.add(new CountryInfo("KY", "Cayman Islands", 1345));
        result.add(new CountryInfo("CF", "Central African Republic", 236));
        result.add(new CountryInfo("TD", "Chad", 235));
        result.add(new CountryInfo("CL", "Chile", 56));
        result.add(new CountryInfo("CN", "China", 86));
        result.add(new CountryInfo("CX", "Christmas Island", 61));
        result.add(new CountryInfo("CC", "Cocos (Keeling) Islands", 61));
        result.add(new CountryInfo("CO", "Colombia", 57));
        result.add(new CountryInfo("KM", "Comoros", 269));
        result.add(new CountryInfo("CK", "Cook Islands", 682));
        result.add(new CountryInfo("CR", "Costa Rica", 506));
        result.add(new CountryInfo("HR", "Croatia", 385));
        result.add(new CountryInfo("CU", "Cuba", 53));
        result.add(new CountryInfo("CY", "Cyprus", 357));
        result.add(new CountryInfo("CZ", "Czech Republic", 420));
        result.add(new CountryInfo("CD", "Democratic Republic of the Congo", 243));
        result.add(new CountryInfo("DK", "Denmark", 45));
        result.add(new CountryInfo("DJ", "Djibouti", 253));
        result.add(new CountryInfo("DM", "Dominica", 1767));
        result.add(new CountryInfo("DO", "Dominican Republic", 1809));
        result.add(new CountryInfo("EC", "Ecuador", 593));
        result.add(new CountryInfo("EG", "Egypt", 20));
        result.add(new CountryInfo("SV", "El Salvador", 503));
        result.add(new CountryInfo("GQ", "Equatorial Guinea", 240));
        result.add(new CountryInfo("ER", "Eritrea", 291));
        result.add(new CountryInfo("EE", "Estonia", 372));
        result.add(new CountryInfo("ET", "Ethiopia", 251));
        result.add(new CountryInfo("FK", "Falkland Islands", 500));
        result.add(new CountryInfo("FO", "Faroe Islands", 298));
        result.add(new CountryInfo("FJ", "Fiji", 679));
        result.add(new CountryInfo("FI", "Finland", 358));
        result.add(new CountryInfo("FR", "France", 33));
        result.add(new CountryInfo("PF", "French Polynesia", 689));
        result.add(new CountryInfo("GA", "Gabon", 241));
        result.add(new CountryInfo("GM", "Gambia", 220));
        // This entry and West Bank both have an empty two-letter code and the value 970, so only
        // the name tells them apart; a first-match search for 970 returns this one.
        result.add(new CountryInfo("", "Gaza SWtrip", 970));
        result.add(new CountryInfo("GE", "Georgia", 995));
        result.add(new CountryInfo("DE", "Germany", 49));
        result.add(new CountryInfo("GH", "Ghana", 233));
        result.add(new CountryInfo("GI", "Gibraltar", 350));
        result.add(new CountryInfo("GR", "Greece", 30));
        result.add(new CountryInfo("GL", "Greenland", 299));
        result.add(new CountryInfo("GD", "Grenada", 1473));
        result.add(new CountryInfo("GU", "Guam", 1671));
        result.add(new CountryInfo("GT", "Guatemala", 502));
        result.add(new CountryInfo("GN", "Guinea", 224));
        result.add(new CountryInfo("GW", "Guinea-Bissau", 245));
        result.add(new CountryInfo("GY", "Guyana", 592));
        result.add(new CountryInfo("HT", "Haiti", 509));
        // Holy See (Vatican City) and Italy both carry 39; a first-match search by number returns
        // this entry, since H sorts before I.
        result.add(new CountryInfo("VA", "Holy See (Vatican City)", 39));
        result.add(new CountryInfo("HN", "Honduras", 504));
        result.add(new CountryInfo("HK", "Hong Kong", 852));
        result.add(new CountryInfo("HU", "Hungary", 36));
        result.add(new CountryInfo("IS", "Iceland", 354));
        result.add(new CountryInfo("IN", "India", 91));
        result.add(new CountryInfo("ID", "Indonesia", 62));
        result.add(new CountryInfo("IR", "Iran", 98));
        result.add(new CountryInfo("IQ", "Iraq", 964));
        result.add(new CountryInfo("IE", "Ireland", 353));
        // 44 appears three times, for Isle of Man, Jersey and United Kingdom; Isle of Man is
        // first, so a search by number alone does not yield GB.
        result.add(new CountryInfo("IM", "Isle of Man", 44));
        result.add(new CountryInfo("IL", "Israel", 972));
        result.add(new CountryInfo("IT", "Italy", 39));
        result.add(new CountryInfo("CI", "Ivory Coast", 225));
        result.add(new CountryInfo("JM", "Jamaica", 1876));
        result.add(new CountryInfo("JP", "Japan", 81));
        result.add(new CountryInfo("JE", "Jersey", 44));
        result.add(new CountryInfo("JO", "Jordan", 962));
        // Kazakhstan and Russia share 7, and Kazakhstan comes first by name.
        result.add(new CountryInfo("KZ", "Kazakhstan", 7));
        result.add(new CountryInfo("KE", "Kenya", 254));
        result.add(new CountryInfo("KI", "Kiribati", 686));
        // Kosovo has no two-letter code here and shares 381 with Serbia; being earlier in the
        // list, it is what a first-match search for 381 returns.
        result.add(new CountryInfo("", "Kosovo", 381));
        result.add(new CountryInfo("KW", "Kuwait", 965));
        result.add(new CountryInfo("KG", "Kyrgyzstan", 996));
        result.add(new CountryInfo("LA", "Laos", 856));
        result.add(new CountryInfo("LV", "Latvia", 371));
        result.add(new CountryInfo("LB", "Lebanon", 961));
        result.add(new CountryInfo("LS", "Lesotho", 266));
        result.add(new CountryInfo("LR", "Liberia", 231));
        result.add(new CountryInfo("LY", "Libya", 218));
        result.add(new CountryInfo("LI", "Liechtenstein", 423));
        result.add(new CountryInfo("LT", "Lithuania", 370));
        result.add(new CountryInfo("LU", "Luxembourg", 352));
        result.add(new CountryInfo("MO", "Macau", 853));
        result.add(new CountryInfo("MK", "Macedonia", 389));
        result.add(new CountryInfo("MG", "Madagascar", 261));
        result.add(new CountryInfo("MW", "Malawi", 265));
        result.add(new CountryInfo("MY", "Malaysia", 60));
        result.add(new CountryInfo("MV", "Maldives", 960));
        result.add(new CountryInfo("ML", "Mali", 223));
        result.add(new CountryInfo("MT", "Malta", 356));
        result.add(new CountryInfo("MH", "Marshall Islands", 692));
        result.add(new CountryInfo("MR", "Mauritania", 222));
        result.add(new CountryInfo("MU", "Mauritius", 230));
        result.add(new CountryInfo("YT", "Mayotte", 262));
        result.add(new CountryInfo("MX", "Mexico", 52));
        result.add(new CountryInfo("FM", "Micronesia", 691));
        result.add(new CountryInfo("MD", "Moldova", 373));
        result.add(new CountryInfo("MC", "Monaco", 377));
        result.add(new CountryInfo("MN", "Mongolia", 976));
        result.add(new CountryInfo("ME", "Montenegro", 382));
        result.add(new CountryInfo("MS", "Montserrat", 1664));
        // Morocco and Western Sahara share 212, with Morocco first.
        result.add(new CountryInfo("MA", "Morocco", 212));
        result.add(new CountryInfo("MZ", "Mozambique", 258));
        result.add(new CountryInfo("NA", "Namibia", 264));
        result.add(new CountryInfo("NR", "Nauru", 674));
        result.add(new CountryInfo("NP", "Nepal", 977));
        result.add(new CountryInfo("NL", "Netherlands", 31));
        result.add(new CountryInfo("AN", "Netherlands Antilles", 599));
        result.add(new CountryInfo("NC", "New Caledonia", 687));
        result.add(new CountryInfo("NZ", "New Zealand", 64));
        result.add(new CountryInfo("NI", "Nicaragua", 505));
        result.add(new CountryInfo("NE", "Niger", 227));
        result.add(new CountryInfo("NG", "Nigeria", 234));
        result.add(new CountryInfo("NU", "Niue", 683));
        // Third of the four entries without a two-letter code; it can be reached by name, while
        // its number 672 is first matched by Antarctica.
        result.add(new CountryInfo("", "Norfolk Island", 672));
        result.add(new CountryInfo("KP", "North Korea", 850));
        result.add(new CountryInfo("MP", "Northern Mariana Islands", 1670));
        result.add(new CountryInfo("NO", "Norway", 47));
        result.add(new CountryInfo("OM", "Oman", 968));
        result.add(new CountryInfo("PK", "Pakistan", 92));
        result.add(new CountryInfo("PW", "Palau", 680));
        result.add(new CountryInfo("PA", "Panama", 507));
        result.add(new CountryInfo("PG", "Papua New Guinea", 675));
        result.add(new CountryInfo("PY", "Paraguay", 595));
        result.add(new CountryInfo("PE", "Peru", 51));
        result.add(new CountryInfo("PH", "Philippines", 63));
        result.add(new CountryInfo("PN", "Pitcairn Islands", 870));
        result.add(new CountryInfo("PL", "Poland", 48));
        result.add(new CountryInfo("PT", "Portugal", 351));
        // Puerto Rico shares 1 with Canada and United States, so going from a parsed country value
        // back to an entry cannot single it out without the two-letter code.
        result.add(new CountryInfo("PR", "Puerto Rico", 1));
        result.add(new CountryInfo("QA", "Qatar", 974));
        result.add(new CountryInfo("CG", "Republic of the Congo", 242));
        result.add(new CountryInfo("RO", "Romania", 40));
        result.add(new CountryInfo("RU", "Russia", 7));
        result.add(new CountryInfo("RW", "Rwanda", 250));
        result.add(new CountryInfo("BL", "Saint Barthelemy", 590));
        result.add(new CountryInfo("SH", "Saint Helena", 290));
        result.add(new CountryInfo("KN", "Saint Kitts and Nevis", 1869));
        result.add(new CountryInfo("LC", "Saint Lucia", 1758));
        result.add(new CountryInfo("MF", "Saint Martin", 1599));
        result.add(new CountryInfo("PM", "Saint Pierre and Miquelon", 508));
        result.add(new CountryInfo("VC", "Saint Vincent and the Grenadines", 1784));
        result.add(new CountryInfo("WS", "Samoa", 685));
        result.add(new CountryInfo("SM", "San Marino", 378));
        result.add(new CountryInfo("ST", "Sao Tome and Principe", 239));
        result.add(new CountryInfo("SA", "Saudi Arabia", 966));
        result.add(new CountryInfo("SN", "Senegal", 221));
        // Second entry with 381; only its code RS or its name separates it from Kosovo.
        result.add(new CountryInfo("RS", "Serbia", 381));
        result.add(new CountryInfo("SC", "Seychelles", 248));
        result.add(new CountryInfo("SL", "Sierra Leone", 232));
        result.add(new CountryInfo("SG", "Singapore", 65));
        result.add(new CountryInfo("SK", "Slovakia", 421));
        result.add(new CountryInfo("SI", "Slovenia", 386));
        result.add(new CountryInfo("SB", "Solomon Islands", 677));
        result.add(new CountryInfo("SO", "Somalia", 252));
        result.add(new CountryInfo("ZA", "South Africa", 27));
        result.add(new CountryInfo("KR", "South Korea", 82));
        result.add(new CountryInfo("ES", "Spain", 34));
        result.add(new CountryInfo("LK", "Sri Lanka", 94));
        result.add(new CountryInfo("SD", "Sudan", 249));
        result.add(new CountryInfo("SR", "Suriname", 597));
        result.add(new CountryInfo("SZ", "Swaziland", 268));
        result.add(new CountryInfo("SE", "Sweden", 46));
        result.add(new CountryInfo("CH", "Switzerland", 41));
        result.add(new CountryInfo("SY", "Syria", 963));
        result.add(new CountryInfo("TW", "Taiwan", 886));
        result.add(new CountryInfo("TJ", "Tajikistan", 992));
        result.add(new CountryInfo("TZ", "Tanzania", 255));
        result.add(new CountryInfo("TH", "Thailand", 66));
        result.add(new CountryInfo("TL", "Timor-Leste", 670));
        result.add(new CountryInfo("TG", "Togo", 228));
        result.add(new CountryInfo("TK", "Tokelau", 690));
        result.add(new CountryInfo("TO", "Tonga", 676));
        result.add(new CountryInfo("TT", "Trinidad and Tobago", 1868));
        result.add(new CountryInfo("TN", "Tunisia", 216));
        result.add(new CountryInfo("TR", "Turkey", 90));
        result.add(new CountryInfo("TM", "Turkmenistan", 993));
        result.add(new CountryInfo("TC", "Turks and Caicos Islands", 1649));
        result.add(new CountryInfo("TV", "Tuvalu", 688));
        result.add(new CountryInfo("UG", "Uganda", 256));
        result.add(new CountryInfo("UA", "Ukraine", 380));
        result.add(new CountryInfo("AE", "United Arab Emirates", 971));
        // Last of the three entries with 44, after Isle of Man and Jersey.
        result.add(new CountryInfo("GB", "United Kingdom", 44));
        result.add(new CountryInfo("US", "United States", 1));
        result.add(new CountryInfo("UY", "Uruguay", 598));
        // Sits after Uruguay because the order ignores case; compared case-sensitively, US Virgin
        // Islands would come before Uganda, since uppercase S sorts ahead of lowercase g.
        result.add(new CountryInfo("VI", "US Virgin Islands", 1340));
        result.add(new CountryInfo("UZ", "Uzbekistan", 998));
        result.add(new CountryInfo("VU", "Vanuatu", 678));
        result.add(new CountryInfo("VE", "Venezuela", 58));
        result.add(new CountryInfo("VN", "Vietnam", 84));
        result.add(new CountryInfo("WF", "Wallis and Futuna", 681));
        // Last of the four entries with an empty two-letter code, sharing 970 with the earlier
        // Gaza entry.
        result.add(new CountryInfo("", "West Bank", 970));
        result.add(new CountryInfo("EH", "Western Sahara", 212));
        result.add(new CountryInfo("YE", "Yemen", 967));
        result.add(new CountryInfo("ZM", "Zambia", 260));
        result.add(new CountryInfo("ZW", "Zimbabwe", 263));
        // The list is never empty, and nothing here removes entries that repeat a code or a
        // number.
        return result;
    }
}
