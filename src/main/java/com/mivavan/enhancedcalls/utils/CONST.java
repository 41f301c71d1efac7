/*
 * Shared integer and string codes: flags for using EC, high-priority calls and contact upload,
 * message delivery status, mood ids, and options for adding an image, emoticons or a message. The
 * fields are static but not final, so they are not compile-time constants and cannot serve as
 * switch case labels.
 */
package com.mivavan.enhancedcalls.utils;

public class CONST {
	public static int APP_USE_EC = 1;
	public static int APP_NOT_USE_EC = 0;
	public static int HIGH_PRIORITY_CALL = 1;
	public static int NOT_HIGH_PRIORITY_CALL = 0;
	public static int NEED_UPLOAD_CONTACT = 1;
	public static int NOT_NEED_UPLOAD_CONTACT = 0;

	/**
	 * A string "-1", so it is compared as text rather than as a number.
	 */
	public static String CID_EMPTY = "-1";

	public static int STATUS_MESSAGE_CALLER_SENDING = 1;
	public static int STATUS_MESSAGE_CALLER_NOT_DELIVERED = 3;
	public static int STATUS_MESSAGE_CALLER_DELIVERED = 4;

	/**
	 * Lies outside the 1 to 18 range that the real moods use.
	 */
	public static int MOOD_NONE = -1;
	public static int MOOD_I_LOVE_IT_SO_MUCH = 1;
	public static int MOOD_I_HAVE_AN_IDEA = 2;
	public static int MOOD_LOL = 3;
	public static int MOOD_I_AM_NOT_HAPPY = 4;
	public static int MOOD_I_WAS_WONDERING = 5;
	public static int MOOD_I_AM_SURPRISED = 6;
	public static int MOOD_I_AM_HURRY = 7;
	public static int MOOD_TROLL = 8;
	public static int MOOD_I_AM_SICK = 9;
	public static int MOOD_I_AM_SCARED = 10;
	public static int MOOD_I_HAVE_A_GOOD_NEW = 11;
	public static int MOOD_I_HAVE_A_BAD_NEW = 12;
	public static int MOOD_SPECIAL_INFO = 13;
	public static int MOOD_SPECIAL_HELP = 14;
	public static int MOOD_CONTACT_HIGH_CALL = 15;
	public static int MOOD_SPECIAL_DANGER = 16;
	public static int MOOD_SPECIAL_AGENDA = 17;
	public static int MOOD_SPECIAL_LOCK = 18;
	
	public static int OPTIONS_ADD_IMAGE = 1;
	public static int OPTIONS_ADD_EMOTICONS = 2;
	public static int OPTIONS_ADD_MESSAGE = 3;
	
}
