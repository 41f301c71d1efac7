/*
 * Static helpers tied to the contact list and sharing: storing contact-derived values in Config,
 * editing one contact while MyService is stopped, and launching map and share screens or picking
 * an option drawable. Both contact edit methods follow one sequence: stop the service, change
 * contacts, recompute through saveConfig, then restart the service.
 */
package com.mivavan.enhancedcalls.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mivavan.enhancedcalls.Config;
import com.mivavan.enhancedcalls.customcontact.ContactsManager;
import com.mivavan.enhancedcalls.service.MyService;
import com.mirivex.R;

import java.text.Normalizer;
import java.text.Normalizer.Form;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class Utils {

	/**
	 * Stores the id from ContactUtils.getIDLastestContact plus MD5 digests of the JSON strings
	 * MyService builds from the given numbers and from all contact names.
	 */
	public static void saveConfig(Context context, ArrayList<String> listNumber) {
        Config.setContactLastedIdValue(context, ContactUtils.getIDLastestContact(context));
        String jsonString = MyService.getJsonString(listNumber);
        Config.setJsonStringMD5(context, HashMD5Util.EncryptToMD5(jsonString));
        String jsonName = MyService.getJsonName(ContactUtils.getAllNameInContact(context));
        Config.setJsonNameMD5(context, HashMD5Util.EncryptToMD5(jsonName));
	}
	
    public static void startIntentMap(Context context, double lat, double lon, String address) {
        String param = "http://maps.google.com/maps?q=loc:" + lat + ","
                + lon + " (" + address + ")";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(param));
        // Pins the intent to one maps activity; if that app is missing, startActivity throws
        // ActivityNotFoundException.
        intent.setClassName("com.google.android.apps.maps",
                "com.google.android.maps.MapsActivity");
        context.startActivity(intent);
    }
    
    public static String normalizeName(String name) {
        // NFD splits accented letters into a base letter plus combining marks, which the non-ASCII
        // pattern then deletes, e.g. "José" becomes "Jose"; characters with no ASCII base are
        // dropped entirely.
        String normalized = Normalizer.normalize(name, Form.NFD);
        Pattern pattern = Pattern.compile("[^\\p{ASCII}]");
        normalized = pattern.matcher(normalized).replaceAll("");
        return normalized;
    }
    
    
    public static int getDrawableOptions(int option) {
        // Option values matching no constant fall back to the add-image drawable.
        int res = R.drawable.btn_add_image;
        if (option == CONST.OPTIONS_ADD_IMAGE)
            res = R.drawable.btn_add_image;
        else if (option == CONST.OPTIONS_ADD_EMOTICONS)
            res = R.drawable.btn_emojis;
        else if (option == CONST.OPTIONS_ADD_MESSAGE)
            res = R.drawable.btn_pick_msg;
        return res;
    }
    
    
    public static void updateOneContactField(Context context, String phoneNumber, String contactName) {
    	// Stopped before the contact change and restarted only after saveConfig has stored the new
    	// values.
    	context.stopService(new Intent(context, MyService.class));
		ContactsManager.addContact(context, phoneNumber, contactName);
		ArrayList<String> listNumber = ContactUtils.getAllNumberInContact(context);
		saveConfig(context, listNumber);
		MyService.startService(context);
    }
    
    
    public static void removeOneContact(Context context, String phone) {
    	context.stopService(new Intent(context, MyService.class));
		ContactsManager.removeContact(context, phone);
		ArrayList<String> listNumber = ContactUtils.getAllNumberInContact(context);
		saveConfig(context, listNumber);
		MyService.startService(context);
    }
    
    public static void startTellFriend(Context context) {
    	
    	String rc = context.getString(R.string.content_message_invite, context.getPackageName());
    	Intent sendIntent = new Intent();
    	sendIntent.setAction(Intent.ACTION_SEND);
    	sendIntent.putExtra(Intent.EXTRA_TEXT, rc );
    	sendIntent.setType("text/plain");
    	context.startActivity(sendIntent);
    }
    
}
