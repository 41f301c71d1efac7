/*
 * Wraps a custom MyDialog in a support-library dialog fragment that shows one of three modes:
 * create a message, update a message, or show a call message's details. The static show methods
 * pack values into a Bundle under fixed keys, newInstance attaches it, and onCreateDialog reads
 * the same keys back to build the dialog and its listeners. Taps on OK hand the text back to the
 * hosting MessageActivity. The emoji picker result returns through onActivityResult to the same
 * dialog. A long press on the details offers to broadcast the call info for reuse.
 */
package com.mivavan.enhancedcalls.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

import com.mivavan.enhancedcalls.model.CallInfo;
import com.mivavan.enhancedcalls.model.Emojicon;
import com.mivavan.enhancedcalls.ui.activity.CallEditorFragment;
import com.mivavan.enhancedcalls.ui.activity.ImageViewerActivity;
import com.mivavan.enhancedcalls.ui.activity.MessageActivity;
import com.mivavan.enhancedcalls.ui.activity.PickEmojiActivity;
import com.mirivex.R;

public class DialogFragment extends android.support.v4.app.DialogFragment{
	public static final int DIALOG_FRAGMENT = 1;
	/**
	 * Set in onCreateDialog; onActivityResult writes the picked emoji into it, so a picker result
	 * relies on onCreateDialog having already run.
	 */
	private MyDialog dialog;
	public static void showCreateMsgDialog(FragmentManager fmManager) {
		showDialog(fmManager, MyDialog.CREATE_MESSAGE, "");
	}
	public static void showUpdateMsgDialog(FragmentManager fmManager, String message) {
		showDialog(fmManager, MyDialog.UPDATE_MESSAGE, message);
	}

	public static void showMsgDetailDialog(FragmentManager fmManager, String title, String titleNumber,
            String message, Bitmap avartar, int priority, int typeCall, long date, long duration, int mood,
			String uidPhoto, double lat, double lon, String address) {
		showDialog(fmManager, MyDialog.SHOW_MESSAGE_DETAIL, title, titleNumber, message, avartar, priority,
                typeCall, date, duration, mood, uidPhoto, lat, lon, address);
	}

	/**
	 * The short form stores only the mode and text, so the detail keys are absent and
	 * onCreateDialog reads them as Bundle defaults (0, 0L, 0.0 or null).
	 */
	public static void showDialog(FragmentManager fmManager, int type, String msg ) {
		// build arguments
		Bundle bundle = new Bundle();
		bundle.putInt("extra1", type);
		bundle.putString("extra2", msg);
		// put and show dialog Fm
		DialogFragment fm = DialogFragment.newInstance(bundle);
		// The tag is empty, so nothing here looks up an existing fragment, and each call adds a
		// new one.
		fm.show(fmManager, "");
	}

	/**
	 * The full form is used for the details mode; each value goes under its own key, and those
	 * keys must match the reads in onCreateDialog.
	 */
	public static void showDialog(FragmentManager fmManager, int type, String title,
            String titleNumber, String msg, Bitmap avartar, int priority, int typeCall, long date, long duration,
            int mood, String uidPhoto, double lat, double lon, String address) {
		// build arguments
		Bundle bundle = new Bundle();
		bundle.putInt("extra1", type);
		bundle.putString("extra2", msg);
		bundle.putString("extra3", title);
		bundle.putString("extra4", titleNumber);
		bundle.putParcelable("extra5", avartar);
		bundle.putInt("extra6", priority);
		bundle.putInt("extra7", typeCall);
		bundle.putLong("extra8", date);
		bundle.putLong("extra9", duration);
		bundle.putInt("extra_mood", mood);
		bundle.putString("_extra_uid", uidPhoto);
		bundle.putDouble("_extra_lat", lat);
		bundle.putDouble("_extra_lon", lon);
		bundle.putString("_extra_address", address);
		// put and show dialog Fm
		DialogFragment fm = DialogFragment.newInstance(bundle);
		fm.show(fmManager, "");
	}

	public static DialogFragment newInstance(Bundle extra) {
		DialogFragment dialogFragment = new DialogFragment();
		dialogFragment.setArguments(extra);
		return dialogFragment;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the emoji picker request with RESULT_OK is handled; a cancelled pick or any other
		// request code leaves the dialog unchanged.
		switch (requestCode) {
			// emoji picker result
			case CallEditorFragment.PICK_EMOJI_CODE: {
				switch (resultCode) {
					case Activity.RESULT_OK: {
						Emojicon emojcon = (Emojicon) data.getSerializableExtra("_EXTRA_EMOJICON_SELECTED");
						dialog.setEmotionOnClick(emojcon);
					} break;
				}
			} break;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		//inflate dialog custom layout
		dialog = new MyDialog(getActivity());

		//data from Bundle
        final int type = getArguments().getInt("extra1");
        final String text = getArguments().getString("extra2");
        String name = getArguments().getString("extra3");
        String number = getArguments().getString("extra4");
        Bitmap bm = (Bitmap) getArguments().getParcelable("extra5");
        int priority = getArguments().getInt("extra6");
        int typeCall = getArguments().getInt("extra7");
        long dateCall = getArguments().getLong("extra8");
        long duration = getArguments().getLong("extra9");
        int mood = getArguments().getInt("extra_mood");
        String uidPhoto = getArguments().getString("_extra_uid");
        // These come back as 0.0 when the arguments were built by the short showDialog form.
        final double lat = getArguments().getDouble("_extra_lat");
        final double lon = getArguments().getDouble("_extra_lon");
        final String address = getArguments().getString("_extra_address");

		// Snapshot of the shown message for the long-press reuse prompt; the -1L id and the 0L
		// value are fixed here rather than read from the arguments.
		final CallInfo callInfo = new CallInfo(  -1L, number, priority, text, 0L, mood,
                CallInfo.FAILED_DISPLAY_MSG, uidPhoto, lat, lon, address);
		//manage click event on dialog
		View.OnClickListener callback = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel btn
				if(v.getId() == R.id.btn_cancel){
					dialog.dismiss();
				}
				// ok btn
				else if(v.getId() == R.id.btn_ok){
                    Intent data = new Intent();
                    data.putExtra("extra1", dialog.getMessage());
					((MessageActivity)getActivity()).receiveResultFromDialogFm(dialog.getMessage(),type);
					dialog.dismiss();
				}
				//btn select emoticon
				else if(v.getId() == R.id.img_pick_emoji_create_message){
                    // Started from the fragment rather than the activity, so the result is
                    // delivered to this fragment's onActivityResult.
                    startActivityForResult(new Intent(getActivity(), PickEmojiActivity.class),
                            CallEditorFragment.PICK_EMOJI_CODE);
				}
				// img content detail msg
				else if (v.getId() == R.id.img_content_detail_msg) {
					// The image viewer receives only the photo key from the dialog, not the
					// bitmap.
					String keyPhotoDetail = dialog.getKeyPhotoDetail();
					Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
					intent.putExtra("_EXTRA_KEY_PHOTO_VIEWER", keyPhotoDetail);
					startActivity(intent);
				}
				// location text view
				else if(lat != -1 && lon != -1 && !TextUtils.isEmpty(address) && v.getId() == R.id.txtLocation_dialog_show_msg){
					Utils.startIntentMap(getActivity(), lat, lon, address);
				}
			}
		};

		View.OnLongClickListener longClickCallback = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The reuse prompt appears only when the message text is non-null; returning false
				// reports the long press as not consumed.
				if(v.getId() == R.id.linearDialogInformation && callInfo.getMessage() != null){
					showPopUpConfirm(callInfo);
				}
				return false;
			}
		};

		// 1 = create, 2 = update, 3 = show message detail
		if (type == MyDialog.CREATE_MESSAGE) {
			dialog.showCreateMessageDialog(callback, getActivity());
		}else if (type == MyDialog.UPDATE_MESSAGE) {
            dialog.showUpdateMessageDialog(text, callback, getActivity());
        }else if (type == MyDialog.SHOW_MESSAGE_DETAIL) {
			dialog.showDefaultMsgDialog(callback, longClickCallback, name, number , text, bm, priority, typeCall,
                    dateCall, duration, mood, uidPhoto, lat, lon, address);
        }

		// A type matching none of the three modes returns the MyDialog without any of its show
		// methods having been called.
		return dialog;
	}


	/**
	 * Answering no only closes this prompt and leaves the fragment open; yes also dismisses the
	 * fragment.
	 */
	private void showPopUpConfirm(final CallInfo callInfo) {
		new AlertDialog.Builder(getActivity())
		.setIcon(R.drawable.ic_call_small_normal)
			    .setTitle(" ")
			    .setMessage(R.string.re_use_call_information)
			    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			        public void onClick(DialogInterface dialog, int which) {
			        	// This app's listeners for "_action_fill_editor" receive the call info, and then
			        	// the whole fragment is closed, not just this prompt.
			        	getActivity().sendBroadcast(new Intent("_action_fill_editor").setPackage(getActivity().getPackageName())
			        			.putExtra("_extra_call_info", callInfo));
			        	DialogFragment.this.dismiss();
			        }
			     })
			    .setNegativeButton(android.R.string.no, null)
			    .show();
	}
}
