/*
 * Holds the account type and the mutable account name under which raw contacts are written.
 */
package com.mivavan.enhancedcalls.customcontact;

import com.mivavan.rc.sync.SyncService;

/**
 * The account that ContactsManager writes the app's raw contacts under. Its type is the one the
 * sync adapter declares; its name becomes the registered number.
 */
public class AccountGeneral {

    public static final String ACCOUNT_TYPE = SyncService.ACCOUNT_TYPE;

    /**
     * Static and mutable: setAccountName changes it for the whole process, and this default holds
     * until then.
     */
    public static String ACCOUNT_NAME = "Enhanced Calls";

    public static void setAccountName(String accountName) {
        ACCOUNT_NAME = accountName;
    }
}
