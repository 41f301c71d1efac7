/*
 * Wraps one writable SQLite database that holds call logs, messages, contact info and force-ring
 * numbers. getInstance hands out a shared instance whose constructor opens the database, so the
 * nested DatabaseHelper can create or upgrade the schema first. Each group of methods works on one
 * table, and the contact-info methods also push changes to the device contacts through
 * ContactUtils and Utils. The query methods copy cursor rows into model objects or maps, then
 * close the cursor. The two cursor getters instead return an open cursor.
 */
package com.mivavan.enhancedcalls.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivavan.enhancedcalls.model.CallInfo;
import com.mivavan.enhancedcalls.model.MessageInfo;
import com.mivavan.enhancedcalls.utils.CONST;
import com.mivavan.enhancedcalls.utils.ContactUtils;
import com.mivavan.enhancedcalls.utils.MiscUtils;
import com.mivavan.enhancedcalls.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Dbhelper extends ContextWrapper {
	// Database Version
	public static final int DATABASE_VERSION = 5;
	// Database Name
	public static final String DATABASE_NAME = "enhancedcalls.db";
	/**
	 * Opened once in the constructor and shared by every method. Nothing in this class closes it.
	 */
	private SQLiteDatabase mDb;
	private static volatile Dbhelper mDbHelper = null;
	public Context mContext;

	/**
	 * getWritableDatabase runs DatabaseHelper.onCreate or onUpgrade as needed before it returns,
	 * so mDb is ready once construction ends.
	 */
	public Dbhelper(Context base) {
		super(base);
		DatabaseHelper mOpenHelper = new DatabaseHelper(this);
		mDb = mOpenHelper.getWritableDatabase();
		this.mContext = base;
	}

	/**
	 * Double-checked locking on the volatile field builds at most one instance. Only the context
	 * from the first call is kept; contexts passed in later calls are ignored.
	 */
	public static Dbhelper getInstance(Context context) {
		if (mDbHelper == null) {
			synchronized (Dbhelper.class) {
				if (mDbHelper == null)
					mDbHelper = new Dbhelper(context);
			}
		}
		return mDbHelper;
	}

	public SQLiteDatabase getDb() {
		return mDb;
	}

	/** Message Info **/
	public long insertNewMessage(MessageInfo messageInfo) {
		ContentValues values = new ContentValues();
		values.put("_content", messageInfo.getMessage());
		values.put("_time", messageInfo.getTime());
		return mDb.insert("MessageInfoTbl", null, values);
	}

	/**
	 * Only the message text changes; _time keeps its stored value.
	 */
	public void updateMessage(MessageInfo messageInfo) {
		ContentValues values = new ContentValues();
		values.put("_content", messageInfo.getMessage());
		mDb.update("MessageInfoTbl", values, "_id=?",
				new String[] { String.valueOf(messageInfo.getId()) });
	}

	public void deleteMessage(long id) {
		mDb.delete("MessageInfoTbl", "_id=?",
				new String[] { String.valueOf(id) });
	}

	public List<MessageInfo> getAllMessage() {
		return queryMessage(null);
	}

	/**
	 * conditions is a raw WHERE clause with no bound arguments, and null returns every row.
	 * Columns are read by position 0 to 2, so PROJECT_ALL must list id, content and time in that
	 * order. A read error is printed, and the rows collected so far are returned.
	 */
	public List<MessageInfo> queryMessage(String conditions) {
		List<MessageInfo> results = new ArrayList<MessageInfo>();
		Cursor cur = mDb.query("MessageInfoTbl", Tables.MESSAGE_INFO.PROJECT_ALL,
				conditions, null, null, null, "_id desc");
		try {
			if (cur != null) {
				if (cur.moveToFirst()) {
					do {
						long id = cur.getLong(0);
						String msg = cur.getString(1);
						long time = cur.getLong(2);
						results.add(new MessageInfo(id, msg, time));
					} while (cur.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			MiscUtils.tryCloseCursor(cur);
		}
		return results;
	}

	/** Call Info **/
	public long insertNewLog(CallInfo callInfo) {
		// _raw_number is not set here; updateRawNumber writes it after the row exists.
		ContentValues values = new ContentValues();
		values.put("_number", callInfo.getToNumber());
		values.put("_priority", callInfo.getPriority());
		values.put("_subject", callInfo.getMessage());
		values.put("_timestamp", callInfo.getTimeStamp());
		values.put("_mood", callInfo.getMood());
		values.put("_result", callInfo.getStateCall());
		values.put("_uid_photo", callInfo.getUidPhoto());
        values.put("_lat", callInfo.getLat());
        values.put("_lon", callInfo.getLon());
        values.put("_address", callInfo.getAddress());
		values.put("_cid", callInfo.getCid());
		long id = mDb.insert("CallInfoTbl", null, values);
		return id;
	}

	public void updateExactlyTimeStampCallInfo(long id, long timeStamp) {
		ContentValues values = new ContentValues();
		values.put("_timestamp", timeStamp);
		// The numeric id is concatenated into the WHERE clause, so no bound arguments are needed.
		// The three updates below follow the same pattern.
		mDb.update("CallInfoTbl", values, "_id="+ id, null);
	}

	public void updateRawNumber(long id, String rawNumber) {
		ContentValues values = new ContentValues();
		values.put("_raw_number", rawNumber);
		mDb.update("CallInfoTbl", values, "_id="+ id, null);
	}

	public void updateLogResult(long id, int result) {
		ContentValues values = new ContentValues();
		values.put("_result", result);
		mDb.update("CallInfoTbl", values, "_id="+ id, null);
	}

	public void updateLogCid(long id, int cid) {
		ContentValues values = new ContentValues();
		values.put("_cid", cid);
		mDb.update("CallInfoTbl", values, "_id="+ id, null);
	}

	public void deleteAllLog() {
		mDb.delete("CallInfoTbl", null, null);
	}

	public List<CallInfo> getAllLog() {
		return queryLog(null, "_id desc");
	}

	public List<CallInfo> getWaitingLogLimitBy(int limit) {
		// The limit travels inside the orderBy string, which the query builder places after ORDER
		// BY. For example, limit 5 gives "ORDER BY _id desc limit 5": the five highest ids whose
		// _result is 3.
		return queryLog("_result=3", "_id desc limit " + limit);
	}

	public List<CallInfo> getAllWaitingLog() {
		return queryLog("_result=3", "_id desc");
	}

	public List<CallInfo> getNewestLog() {
		return queryLog("_result = 3", "_id desc limit 1");
	}
	
	/**
	 * Columns are read by position 0 to 11, so Tables.CALLINFO.PROJECT_ALL must keep that order.
	 * The cid is read as text and set after construction, because the CallInfo constructor takes
	 * no cid.
	 */
	public List<CallInfo> queryLog(String conditions, String orderBy) {
		List<CallInfo> results = new ArrayList<CallInfo>();
		Cursor cur = mDb.query("CallInfoTbl",
				Tables.CALLINFO.PROJECT_ALL, conditions, null, null, null,
				orderBy);
		try {
			if (cur != null) {
				if (cur.moveToFirst()) {
					do {
						long id = cur.getLong(0);
						String toNumber = cur.getString(1);
						int priority = cur.getInt(2);
						String msg = cur.getString(3);
						long timeStamp = cur.getLong(4);
						int mood = cur.getInt(5);
						int state = cur.getInt(6);
						String cid = cur.getString(7);
						String uid_photo = cur.getString(8);
						double lat = cur.getDouble(9);
						double lon = cur.getDouble(10);
						String address = cur.getString(11);
						CallInfo temp = new CallInfo(id, toNumber, priority, msg,
								timeStamp, mood, state, uid_photo, lat, lon, address);
						temp.setCid(cid);
						results.add(temp);
					} while (cur.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			MiscUtils.tryCloseCursor(cur);
		}
		return results;
	}

	/** Contact Info **/
	public void editContact(String number_after_standardized, int flag_using) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("_flag_using", flag_using);
		mDb.update("ContactInfoTbl", contentValues, "_number_after_standardized= ?",
				new String[]{number_after_standardized});
	}

	/**
	 * One ContentValues is reused: the number and flag stay fixed, and _display_name is
	 * overwritten for each name. For each contact name listed for this number, a row is inserted
	 * and Utils.updateOneContactField is called only when that number-and-name pair is not already
	 * stored. An empty name list inserts nothing.
	 */
	public void addDataToTableContactInfo(String number_after_standarized, int flag_using) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("_number_after_standardized", number_after_standarized);
		contentValues.put("_flag_using", flag_using);
		ArrayList<String> listName = ContactUtils.getListNameContact(mContext, number_after_standarized);
		for(String str : listName) {
			if(!checkNumberAndNameIsExistsContactInfo(str, number_after_standarized)) {
				contentValues.put("_display_name", str);
				mDb.insert("ContactInfoTbl", null, contentValues);
				Utils.updateOneContactField(mContext, number_after_standarized, str);
			}
		}
	}

	/**
	 * The numbers must be read before deleteContactInfo wipes the table. Stored names and flags
	 * are discarded: each number is re-added with CONST.APP_USE_EC and with names fetched fresh
	 * from the contacts. A number that no longer has any contact name therefore drops out of the
	 * table.
	 */
	public void refreshTableContactInfo(){
		HashMap<String, String> hashContactUseEC = getHashUseEC();
		deleteContactInfo();
		Iterator<Map.Entry<String, String>> hmIterator = hashContactUseEC.entrySet().iterator();
		while(hmIterator.hasNext()) {
			Map.Entry<String, String> mapEntry = hmIterator.next();
			String number_after_standarized = mapEntry.getKey();
			addDataToTableContactInfo(number_after_standarized, CONST.APP_USE_EC);
		}
	}

	/**
	 * Every row with this number gets the same name, even when several names were stored for it.
	 */
	public void editNameTableContactInfo(String updateName, String numberContact) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("_display_name", updateName);
		mDb.update("ContactInfoTbl", contentValues, "_number_after_standardized= ?",
				new String[]{numberContact});
	}

	/**
	 * This and the two checks below only count matching rows. A null cursor or a failed query
	 * yields false.
	 */
	public boolean checkNumberIsExistsContactInfo(String number_after_standardized) {
		boolean result = false;
		Cursor cursor = mDb.query("ContactInfoTbl", Tables.CONTACT_INFO.PROJECT_ALL,
				"_number_after_standardized= ?",
				new String[]{number_after_standardized}, null, null, null);
		try {
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			MiscUtils.tryCloseCursor(cursor);
		}
		return result;
	}

	public boolean checkNumberAndNameIsExistsContactInfo(String name, String number_after_standardized) {
		boolean result = false;
		Cursor cursor = mDb.query("ContactInfoTbl", Tables.CONTACT_INFO.PROJECT_ALL,
				"_number_after_standardized= ? AND _display_name= ?",
				new String[] { number_after_standardized, name }, null, null, null);
		try {
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			MiscUtils.tryCloseCursor(cursor);
		}
		return result;
	}

	public boolean checkNameIsExistsContactInfo(String name) {
		boolean result = false;
		Cursor cursor = mDb.query("ContactInfoTbl", Tables.CONTACT_INFO.PROJECT_ALL,
				"_display_name= ?", new String[] { name }, null, null, null);
		try {
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					result = true;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			MiscUtils.tryCloseCursor(cursor);
		}
		return result;
	}

	/**
	 * Removes the local rows first, then calls Utils.removeOneContact for the same number.
	 */
	public void deleteDataContactInfo(String number_after_standarized) {
		mDb.delete("ContactInfoTbl", "_number_after_standardized= ?",
				new String[]{number_after_standarized});
		Utils.removeOneContact(mContext, number_after_standarized);
	}

	/**
	 * Keys are numbers. When a number has rows under several names, the last row read wins, and
	 * the table's other columns are ignored.
	 */
	public HashMap<String, String> getHashUseEC() {
		HashMap<String, String> hashContact = new HashMap<>();
		Cursor cursorContact = mDb.query("ContactInfoTbl",
				Tables.CONTACT_INFO.PROJECT_ALL, null, null, null, null, null);
		if (cursorContact != null && cursorContact.moveToFirst()) {
			int indexNumberAfterStandardized = cursorContact.getColumnIndex("_number_after_standardized");
			int indexDisplayName = cursorContact.getColumnIndex("_display_name");
			do {
				String number_after_standarized = cursorContact.getString(indexNumberAfterStandardized);
				String name = cursorContact.getString(indexDisplayName);
				hashContact.put(number_after_standarized, name);
			} while (cursorContact.moveToNext());
		}
		MiscUtils.tryCloseCursor(cursorContact);
		return hashContact;
	}

	/** Force Ring **/
	public void insertContactForceRing(String numberAfterStandard) {
		ContentValues values = new ContentValues();
		values.put("_number", numberAfterStandard);
		mDb.insert("ContactForceRingTbl", null, values);
	}

	public void deleteContactForceRing(String numberAfterStandard) {
		mDb.delete("ContactForceRingTbl", "_number = ?",
				new String[]{numberAfterStandard});
	}

	/**
	 * Values are always true, so the map serves as a set of numbers. Any Throwable while reading
	 * is printed, and the partial map is returned.
	 */
	public HashMap<String, Boolean> getHashContactForceRing() {
		HashMap<String, Boolean> hashContactForceRing = new HashMap<>();
		Cursor cursor = mDb.query("ContactForceRingTbl",
				Tables.CONTACT_FORCE_RING.PROJECT_ALL, null, null, null, null, null);
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex("_number");
					do {
						String numberAfterStandard = cursor.getString(index);
						hashContactForceRing.put(numberAfterStandard, true);
					} while (cursor.moveToNext());
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			MiscUtils.tryCloseCursor(cursor);
		}
		return  hashContactForceRing;
	}

	/**
	 * Only the keys are used; each key becomes one insert, and the Boolean values are ignored.
	 */
	public void addContactsForceRing(HashMap<String, Boolean> hashContactAdd) {
		for(Map.Entry<String, Boolean> m:hashContactAdd.entrySet()){
			String number = m.getKey();
			insertContactForceRing(number);
		}
	}

	public void deleteContactsForceRing(HashMap<String, Boolean> hashContactRemove) {
		for(Map.Entry<String, Boolean> m:hashContactRemove.entrySet()){
			String number = m.getKey();
			deleteContactForceRing(number);
		}
	}

	/** Function App **/
	public Cursor getCursorContactInfoUseEC() {
		Cursor cursor = mDb.query("ContactInfoTbl", Tables.CONTACT_INFO.PROJECT_ALL,
                null, null, null, null, "_display_name asc");
		return cursor;
	}

	/**
	 * GLOB is case-sensitive, so both the column and the search text are lower-cased. For example,
	 * "An" becomes the pattern *an*, which matches "Dan" and "Anna". Characters such as *, ? or [
	 * in the input keep their GLOB meaning.
	 */
	public Cursor getCursorContactByName(CharSequence name) {
		Cursor cursor = mDb.query("ContactInfoTbl", Tables.CONTACT_INFO.PROJECT_ALL,
				"LOWER(_display_name) GLOB ?", new String[]{"*" + name.toString().toLowerCase() + "*"}, null, null, "_display_name asc");
		return cursor;
	}
	
	public void deleteContactForceRing() {
		mDb.delete("ContactForceRingTbl", null, null);
	}

	public void deleteContactInfo() {
		mDb.delete("ContactInfoTbl", null, null);
	}

	/**
	 * Clears call logs, force-ring numbers and contact info; MessageInfoTbl is left as it is.
	 */
	public void deleteAllData() {
		deleteAllLog();
		deleteContactForceRing();
		deleteContactInfo();
	}

	/**
	 * Built over the Dbhelper wrapper. SQLiteOpenHelper calls onCreate for a new file and
	 * onUpgrade when the stored version is below DATABASE_VERSION.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {
		Context context;

		public DatabaseHelper(Context context) {
			super(context, Dbhelper.DATABASE_NAME, null,
					DATABASE_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase sqLiteDatabase) {
			sqLiteDatabase.execSQL(Tables.CALLINFO.QUERY_CREATE_TABLE);
			sqLiteDatabase
					.execSQL(Tables.MESSAGE_INFO.QUERY_CREATE_TABLE);
			sqLiteDatabase
			.execSQL(Tables.CONTACT_INFO.QUERY_CREATE_TABLE);
			sqLiteDatabase
			.execSQL(Tables.CONTACT_FORCE_RING.QUERY_CREATE_TABLE);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Cases have no break, so each one falls into the next. From version 1 all three
			// groups run; from 3, _uid_photo, _lat, _lon and _address are added; from 4, only the
			// last three.
			switch (oldVersion) {
				case 1:
					db.execSQL(Tables.CONTACT_FORCE_RING.QUERY_CREATE_TABLE);
					db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT", "ContactInfoTbl", "_display_name"));
					db.execSQL(String.format("ALTER TABLE %s ADD %s INTEGER", "CallInfoTbl", "_mood"));
				case 3:
					db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT", "CallInfoTbl", "_uid_photo"));
				case 4:
					db.execSQL(String.format("ALTER TABLE %s ADD %s REAL", "CallInfoTbl", "_lat"));
					db.execSQL(String.format("ALTER TABLE %s ADD %s REAL", "CallInfoTbl", "_lon"));
					db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT", "CallInfoTbl", "_address"));
				default:
					break;
			}
		}
	}

}
