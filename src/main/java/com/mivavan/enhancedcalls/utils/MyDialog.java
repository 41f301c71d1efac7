/*
 * A Dialog that shows one of several call-related screens: a phone-number picker, a create or edit
 * message box with an emoji button and a character counter, or a call detail card. Each public
 * show method first calls an init method, which inflates a layout and stores its views in the
 * shared viewHolder. It then fills those views and calls show(). The setters and getMessage check
 * for null views, because they act only on fields that the last init call filled. The key of any
 * photo the detail card shows is kept so click handlers can read it back through
 * getKeyPhotoDetail.
 */
package com.mivavan.enhancedcalls.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.CallLog.Calls;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavan.enhancedcalls.cache.CacheManager;
import com.mivavan.enhancedcalls.model.CallInfo;
import com.mivavan.enhancedcalls.model.Emojicon;
import com.mivavan.enhancedcalls.model.MessageInfo;
import com.mirivex.R;

import java.util.List;

public class MyDialog extends Dialog {
	Context mContext;
	public ViewHolder viewHolder;
	public ViewHolderDialogInviteUseEC viewHolderInviteUseEC;
	/**
	 * Limit in UTF-16 chars, not code points; the text watcher enforces it and setCountCharacter
	 * shows it as the denominator.
	 */
	public final static int MAX_COUNT_CHARACTER = 50;
	public final static int CREATE_MESSAGE = 1;
	public final static int UPDATE_MESSAGE = 2;
	public final static int SHOW_MESSAGE_DETAIL = 3;
	/**
	 * Cache key of the photo shown in the detail card; it is written only when that photo decodes
	 * to a bitmap.
	 */
	private String mKeyPhotoDetail;
	
	public final static int INVITE_USE_EC = 4;
	

	public MyDialog(Context context) {
		super(context);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		viewHolder = new ViewHolder();
		viewHolderInviteUseEC = new ViewHolderDialogInviteUseEC();
		mKeyPhotoDetail = "";
	}
	
	public void initLayoutInviteUseEC(View.OnClickListener onclick) {
		LayoutInflater.from(getContext()).inflate (
				R.layout.dialog_invite_use_ec, null);
	}
	
	public void initLayoutCreateUpdateMsg(View.OnClickListener onclick, Activity context) {
		View v = LayoutInflater.from(getContext()).inflate (R.layout.dialog_update_message, null);
		viewHolder.main = (TextView) v.findViewById(R.id.txt_main);
		viewHolder.edt = (EditText) v.findViewById(R.id.msg);
		viewHolder.btnCancel = (Button) v.findViewById(R.id.btn_cancel);
		viewHolder.btnOk = (Button) v.findViewById(R.id.btn_ok);
		viewHolder.txtCountCharacterCreateMessage = (TextView) v.findViewById(R.id.txt_CountCharacter_UpdateMessage);
		viewHolder.imgPickEmoji = (ImageButton) v.findViewById(R.id.img_pick_emoji_create_message);
		viewHolder.imgPickEmoji.setOnClickListener(onclick);
		viewHolder.btnCancel.setOnClickListener(onclick);
		viewHolder.btnOk.setOnClickListener(onclick);
		
		setContentView(v);
	}
	
	public void initLayoutShowMsg(View.OnClickListener onclick, View.OnLongClickListener longClick) {
		View v = LayoutInflater.from(getContext()).inflate (R.layout.dialog_show_message, null);
		viewHolder.main = (TextView) v.findViewById(R.id.txt_main_detail_call);
		viewHolder.secondary = (TextView) v.findViewById(R.id.txt_secondary_detail_call);
		viewHolder.txtMsgDetail = (TextView) v.findViewById(R.id.msg_ShowDetail);
		viewHolder.img = (ImageView) v.findViewById(R.id.img_detail_call);
		viewHolder.imgPriority = (ImageView) v.findViewById(R.id.img_priority_detail_call);
		viewHolder.titleMsg = (TextView) v.findViewById(R.id.txt_Titlemsg_showmsg);
		viewHolder.txtTimeCall = (TextView) v.findViewById(R.id.txt_TimeCall_showmsg);
		viewHolder.txtTitleDuration = (TextView) v.findViewById(R.id.txt_TitleDuration_showmsg);
		viewHolder.txtDurationCall = (TextView) v.findViewById(R.id.txt_durationCall_showmsg);
		viewHolder.imgMoodTitle = (ImageView) v.findViewById(R.id.imgMood_ShowDetailMsg);
		viewHolder.imgPhotoDetail = (ImageView) v.findViewById(R.id.img_content_detail_msg);
		viewHolder.imgPhotoDetail.setOnClickListener(onclick);
		viewHolder.txtLocation = (TextView) v.findViewById(R.id.txtLocation_dialog_show_msg);
		viewHolder.linearDialogMsgDetail = (LinearLayout) v.findViewById(R.id.linearDialogInformation);
		viewHolder.linearDialogMsgDetail.setOnLongClickListener(longClick);
		viewHolder.txtLocation.setOnClickListener(onclick);
		
		
		setContentView(v);
	}
		
	/**
	 * The list must not be empty, because the avatar is looked up from the first number; when no
	 * photo is found, the layout's default image stays.
	 */
	private void initLayoutShowListNumber (String name, List<String> numbers, AdapterView.OnItemClickListener callback){
		View v = LayoutInflater.from(getContext()).inflate (
				R.layout.dialog_show_listnumber, null);
		viewHolder.img = (ImageView)v.findViewById(R.id.img);
		viewHolder.main = (TextView)v.findViewById(R.id.txt_main);
		viewHolder.listview = (ListView)v.findViewById(R.id.listview);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getContext(), android.R.layout.simple_list_item_single_choice, numbers);
		Bitmap bm = ContactUtils.loadPhoto(getContext(), numbers.get(0));
		if (bm != null) {
			viewHolder.img.setImageBitmap(bm);
		}
		
		viewHolder.main.setText(name);
		viewHolder.listview.setAdapter(adapter);
		viewHolder.listview.setOnItemClickListener(callback);
		adapter.notifyDataSetChanged();
		setContentView(v);
	}
	
	public void showListNumberDialog (String name, List<String> numbers, AdapterView.OnItemClickListener callback) {
		initLayoutShowListNumber(name, numbers, callback);
		show();
	}
	
	/**
	 * The counter starts at "0/50", and the watcher keeps it current from then on.
	 */
	public void showCreateMessageDialog (View.OnClickListener onclick, Activity context) {
		initLayoutCreateUpdateMsg (onclick, context);
		setTitle(getContext().getString(R.string.configure_your_message));		
		setCountCharacter(0);
		setTextWatcher();
		show();
	}
	
	/**
	 * The text is set before the watcher is attached, so filling it in neither trims nor recounts;
	 * the counter and cursor (at the end) are set directly. message must be non-null because its
	 * length is read.
	 */
	public void showUpdateMessageDialog (String message, View.OnClickListener onclick, Activity context) {		
		initLayoutCreateUpdateMsg(onclick, context);
		setText(message);
		setTitle(getContext().getString(R.string.update_your_message));
		setCountCharacter(message.length());
		setSelectionMsg(message.length());
		setTextWatcher();
		show();
	}
	
	public void showDefaultMsgDialog (View.OnClickListener onclick, View.OnLongClickListener longclick,
			String name, String number, String msg, Bitmap bm, int priority, int type, 
			long date, long duration, int mood, String uidPhoto, double lat, double lon, String address) {
		
		initLayoutShowMsg(onclick, longclick);
		
		if (bm != null) {
			viewHolder.img.setImageBitmap(ImageHelper.getRoundedCornerBitmap(bm, 48, mContext));	
		}
		
		// An empty name hides the title line, but the unknown-number branch below can make it
		// visible again with the "unknown" text, even when a name was given.
		if (TextUtils.isEmpty(name)) {
			
			viewHolder.main.setVisibility(View.GONE);
		}
		else {
			viewHolder.main.setText(name);
		}
		
		if (!TextUtils.isEmpty(number))
			viewHolder.secondary.setText(number);
		else {
			viewHolder.main.setVisibility(View.VISIBLE);
			viewHolder.main.setText(getContext().getString(R.string.unknown));
			viewHolder.secondary.setVisibility(View.GONE);
		}
		
		if (msg == null) {
			viewHolder.titleMsg.setVisibility(View.GONE);
			viewHolder.txtMsgDetail.setVisibility(View.GONE);
		}
		else {
			viewHolder.txtMsgDetail.setText(msg);
		}
		
		
		// A priority value matching none of the four constants leaves the bar with whatever colour
		// the layout gives it.
		if (priority == CallInfo.LOW) {		
			viewHolder.imgPriority.setBackgroundColor(mContext.getResources().getColor(R.color.bg_priority_low));
		} else if (priority == CallInfo.MEDIUM) {
			viewHolder.imgPriority.setBackgroundColor(mContext.getResources().getColor(R.color.bg_priority_medium));
		} else if (priority == CallInfo.HIGH) {
			viewHolder.imgPriority.setBackgroundColor(mContext.getResources().getColor(R.color.bg_priority_high));
		} else if (priority == CallInfo.NONE) {
			viewHolder.imgPriority.setVisibility(View.GONE);
		}
	
		formatTimeCall (type, date, viewHolder.txtTimeCall);
		// Missed calls have no duration, so both the label and the value are hidden.
		if (type == Calls.MISSED_TYPE) {
			viewHolder.txtTitleDuration.setVisibility(View.GONE);
			viewHolder.txtDurationCall.setVisibility(View.GONE);
		}
		
		else {
			viewHolder.txtDurationCall.setText(getValueTime(duration));
		}
		
		if (mood != CONST.MOOD_NONE) {
			viewHolder.imgMoodTitle.setVisibility(View.VISIBLE);
			viewHolder.imgMoodTitle.setBackgroundResource(MoodUtil.getDrawableMood(mood));
			MoodUtil.setAnimation(viewHolder.imgMoodTitle);
		}
		else 
			viewHolder.imgMoodTitle.setVisibility(View.GONE);
				
		// The photo is hidden until a non-empty key yields a bitmap from the cache; uidPhoto must
		// be non-null because equals is called on it.
		viewHolder.imgPhotoDetail.setVisibility(View.GONE);
		if (!uidPhoto.equals("")) {
			Bitmap bmPhoto = BitmapUtil.getInstance(mContext).getBitmapFromInputStream(
					CacheManager.getInstance().getInputStream(uidPhoto));
			if (bmPhoto != null) {
				viewHolder.imgPhotoDetail.setVisibility(View.VISIBLE);
				viewHolder.imgPhotoDetail.setImageBitmap(bmPhoto);
				mKeyPhotoDetail = uidPhoto;
			}
		}
		
		if (!TextUtils.isEmpty(address)) {
			viewHolder.txtLocation.setVisibility(View.VISIBLE);
			viewHolder.txtLocation.setText(address);
		} else
			viewHolder.txtLocation.setVisibility(View.GONE);
		show();

	}
	

	public String getKeyPhotoDetail() {
		return mKeyPhotoDetail;
	}
	
	/**
	 * Splits the seconds into hours, minutes and seconds and adds only the parts that are not
	 * zero, in singular or plural. For example, 3725 gives 1 h, 2 min, 5 s, so the result is "1
	 * hour 2 minutes 5 seconds ", with a trailing space. 120 gives "2 minutes ", and 0 gives the
	 * fixed "0 second".
	 */
	public String getValueTime(long duration) {
		String value = "";
		if (duration == 0) {
			value = "0 second";
		}
		else {
			long hour = duration/3600;
			long minute = (duration%3600)/60;
			long second = duration%60;
			if (hour != 0) {
				if(hour == 1) {
					value += hour + " hour ";
				}
				else {
					value += hour + " hours ";
				}
			}
			
			if (minute != 0) {
				if (minute == 1) {
					value += minute + " minute ";
				}
				else {
					value += minute + " minutes ";
				}
			}
			
			if (second != 0) {
				if (second == 1) {
					value += second + " second ";
				}
				else {
					value += second + " seconds ";
				}
			}
		}
		return value;
	}
	
	/**
	 * Puts a direction icon to the left of a relative time such as "5 minutes ago". Any type that
	 * is neither incoming nor outgoing gets the missed-call icon.
	 */
	private void formatTimeCall (int typeCall, long timeMillis, TextView txtTime) {
		
		int idTypeCall = 0;
		switch (typeCall) {
			case Calls.INCOMING_TYPE:
				idTypeCall = R.drawable.ic_call_incoming;
				break;
			case Calls.OUTGOING_TYPE:
				idTypeCall = R.drawable.ic_call_outgoing;
				break;
			default:
				idTypeCall = R.drawable.ic_call_missed;
		}
		
		// Smallest span, in milliseconds, that the relative time string reports.
		long minResolution = 5000;
		txtTime.setCompoundDrawablesWithIntrinsicBounds(idTypeCall, 0, 0, 0);
		txtTime.setText(DateUtils.getRelativeTimeSpanString(timeMillis, System.currentTimeMillis(), minResolution));		
	}
	
	/**
	 * This String overload, not Dialog's CharSequence one, is chosen for String arguments; it
	 * writes into the layout's main TextView, since the window is created without a title.
	 */
	public void setTitle (String name) {
		if (viewHolder.main != null)
			viewHolder.main.setText (name);
	}
	
	public void setText (String msg) {
		if (viewHolder.edt != null)
			viewHolder.edt.setText(msg);
	}
	
	/**
	 * Builds a message with id 0, stamped with the current time, from the edit box. It returns
	 * null when no create or update layout has been inflated.
	 */
	public MessageInfo getMessage () {
		if (viewHolder.edt != null) {
			String msg = viewHolder.edt.getText().toString();
			MessageInfo message = new MessageInfo(0, msg, System.currentTimeMillis());
			return message;
		}
		return null;
	}
	
	public void setCountCharacter (int countCharacter) {
		if (viewHolder.txtCountCharacterCreateMessage != null) {
			// Shown as, for example, "12/50".
			viewHolder.txtCountCharacterCreateMessage.setText(countCharacter + "/" + MAX_COUNT_CHARACTER);
		}
	}
	
	public void setSelectionMsg (int position) {
		if (viewHolder.edt != null)
			viewHolder.edt.setSelection(position);
	}
	
	/**
	 * Each call adds another listener to the current EditText. Every init call inflates a fresh
	 * EditText, so each show method attaches exactly one.
	 */
	public void setTextWatcher () {
		if (viewHolder.edt != null) {
			viewHolder.edt.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// When the length is within the limit, only the counter is refreshed.
					if (s.length() <= MAX_COUNT_CHARACTER) {
						setCountCharacter(s.length());
					}
					else {
						// Over the limit: drop the last character, both halves of an emoji, and put the
						// text back
						String temp = s.delete(s.length() - Character.charCount(Character.codePointBefore(s, s.length())),
								s.length()).toString();
						
						// Deleting from s already fires this watcher again with the shorter text,
						// and that call updates the counter. setText fires it once more, and
						// setSelection keeps the cursor at the end. For example, 50 chars plus an
						// emoji made of two chars gives 52; one code point of width 2 is removed,
						// leaving 50. The removal is always at the end of the text, not at the
						// cursor.
						viewHolder.edt.setText(temp);
						viewHolder.edt.setSelection(temp.length());
					}
				}
			});
		}
	}
	
	/**
	 * Does nothing unless a create or update layout has been inflated.
	 */
	public void setEmotionOnClick (Emojicon emojicon) {
		if (viewHolder.edt != null)
			input (viewHolder.edt, emojicon);
	}
	
	/**
	 * A negative selection start means the field has no cursor, so the emoji is appended.
	 * Otherwise it replaces the selected range; min and max handle a selection made backwards. For
	 * example, a selection from 7 to 3 replaces chars 3 to 6 with the emoji.
	 */
	private void input(EditText editText, Emojicon emojicon) {
	    if (editText == null || emojicon == null) {
	        return;
	    }

	    int start = editText.getSelectionStart();
	    int end = editText.getSelectionEnd();
	    if (start < 0) {
	        editText.append(emojicon.getEmoji());
	    } else {
	        editText.getText().replace(Math.min(start, end), Math.max(start, end),
	                emojicon.getEmoji(), 0, emojicon.getEmoji().length());
	    }
	}
	
	/**
	 * One holder is shared by every layout. Each init method fills only the views its layout has;
	 * the other fields keep what they held before, or null if never set.
	 */
	class ViewHolder {
		ImageView img;
		ImageButton imgBtn;
		TextView main;
		TextView secondary;
		EditText edt;
		Button btnCancel;
		Button btnOk;
		ListView listview;
		TextView txtMsgDetail;
		ImageView imgPriority;
		TextView titleMsg;
		TextView txtTimeCall;
		TextView txtTitleDuration;
		TextView txtDurationCall;
		TextView txtCountCharacterCreateMessage;
		ImageView imgMoodTitle;
		ImageView imgPhotoDetail;
		TextView txtLocation;
		LinearLayout linearDialogMsgDetail;
		ImageButton imgPickEmoji;
						
	}

	 class ViewHolderDialogInviteUseEC {
		TextView main_dialog_invite_use_ec;
		TextView secondary_dialog_invite_use_ec;
		TextView message_invite_mes1;
		TextView message_invite_mes2;
		ImageView img_dialog_invite_use_ec;
		Button btn_send_an_message_dialog_invite;
	 }
}
