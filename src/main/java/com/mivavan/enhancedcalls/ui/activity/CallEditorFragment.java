/*
 * A fragment for composing one outgoing enhanced call. The user picks a priority, types up to 50
 * characters or picks a stored message, chooses a mood, and may attach a photo from the gallery or
 * the camera. The priority screen, message list, mood grid and more-options grid are wrapper
 * panels that slide horizontally. Boolean flags record which panel is showing and decide which way
 * the next toggle slides. The number, name and avatar live in the fragment arguments, which
 * newInstance, changInformation, clearInformation and the OK handler all read or rewrite. OK packs
 * every choice into an Intent, sets it as the activity result, and passes it to
 * handleDialogResult, which logs a CallInfo to the database and starts TaskService.
 */
package com.mivavan.enhancedcalls.ui.activity;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.TextView;

import com.mivavan.enhancedcalls.Config;
import com.mivavan.enhancedcalls.cache.CacheManager;
import com.mivavan.enhancedcalls.database.Dbhelper;
import com.mivavan.enhancedcalls.model.CallInfo;
import com.mivavan.enhancedcalls.model.Emojicon;
import com.mivavan.enhancedcalls.model.MessageInfo;
import com.mivavan.enhancedcalls.service.TaskService;
import com.mivavan.enhancedcalls.ui.adapter.MoodAdapter;
import com.mivavan.enhancedcalls.ui.adapter.MoreOptionsAdapter;
import com.mivavan.enhancedcalls.ui.view.EmojiconEditText;
import com.mivavan.enhancedcalls.utils.BitmapUtil;
import com.mivavan.enhancedcalls.utils.CONST;
import com.mivavan.enhancedcalls.utils.ImageHelper;
import com.mivavan.enhancedcalls.utils.MoodUtil;
import com.mivavan.enhancedcalls.utils.PhoneUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationClient;
import com.mirivex.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CallEditorFragment extends Fragment implements OnClickListener {
	public static final int CUSTOM_DIALOG_FLAG = 1;

	/**
	 * Priority levels, in ascending order. getTypePriority returns them, fillData matches them,
	 * and the OK handler sends them under "extra1".
	 */
	public static final int LOW = 1;
	public static final int MEDIUM = 2;
	public static final int HIGH = 3;
	public static final int CRITICAL = 4;

	/**
	 * With CASE_FROM_CONTACT_TAB, both OK and Cancel finish the host activity. With
	 * CASE_FROM_RCDIAL_TAB, Cancel resets the editor instead and the activity stays open.
	 */
	public static final int CASE_FROM_RCDIAL_TAB = 1;
	public static final int CASE_FROM_CONTACT_TAB = 2;

	/**
	 * The limit counts UTF-16 chars, so an emoji stored as a surrogate pair uses two of the 50.
	 */
	private static final int MAX_COUNT_CHARACTER = 50;

	/**
	 * Request codes for startActivityForResult; onActivityResult branches on them.
	 */
	public static final int PICK_EMOJI_CODE = 101;
	public static final int SELECT_PHOTO_CODE = 102;
	public static final int TAKE_PHOTO_CODE = 103;

	/**
	 * Extra key under which the emoji picker returns the chosen Emojicon as a Serializable.
	 */
	public static final String EXTRA_EMOJICON_SELECTED = "_EXTRA_EMOJICON_SELECTED";

	private ImageButton mAvatarImg;

	private TextView mMain;
	private TextView mSecondary;

	private LinearLayout mWrapperBtn;
	private LinearLayout mWrapperChooseMsg;
	private LinearLayout mWrapperPickPriority;
	private LinearLayout mWrapperPickMood;
	private LinearLayout mWrapperPickMoreOptions;

	private EmojiconEditText mMessage;
	ListView mListMessage;

	Button btnLow;
	Button btnMedium;
	Button btnHigh;
	Button btnCritical;
	LinearLayout linearBgPrioritySelected;

	private Button btnOk;
	private Button btnCancel;

	private GridView mGvMood;

	boolean mInitFirstTime = false;
	/**
	 * Each flag is true while its panel is shown. The matching animate method reads a flag to pick
	 * the slide direction and flips it at the end.
	 */
	boolean mIsPickingMsg = false;
	boolean mIsPickingMood = false;
	boolean mIsPickMoreOptions = false;

	private ImageButton mImgButton_ChooseMood;
	/**
	 * Built lazily by initGridViewMood; a grid click position indexes this list to get the mood
	 * value.
	 */
	private ArrayList<Integer> mArrayMoods;

	/**
	 * CONST.MOOD_NONE means no mood chosen. The value goes into the result under "extra_mood".
	 */
	private int mMoodSelected = CONST.MOOD_NONE;

	private ImageButton mImgBtnPickMoreOptions;

	/**
	 * Built lazily by initGridViewMoreOptions; the order here maps grid positions to option
	 * values.
	 */
	private ArrayList<Integer> mArrayMoreOptions;

	TextView tv_Counter;

	private ImageView mImgContent;
	private ImageButton mBtnDeletePhoto;

	/**
	 * The last decoded attached photo. The image click opens the viewer only when this is
	 * non-null.
	 */
	private Bitmap mBitmap;
	/**
	 * Set in onMediaClick just before the camera is launched, and read back in onActivityResult
	 * for TAKE_PHOTO_CODE.
	 */
	private String mCurrentUIDImageCap;
	private Uri mUrImageCap;

	/**
	 * Cache id of the attached photo, with "" meaning none. It is sent under "_extra_uid" and
	 * passed to the image viewer.
	 */
	private String mUidSelected = "";

	private GridView mGvMoreOptions;

	private TextView mTxtLocation;

	private LocationClient mLocationClient;

	// location
	private double mCurrentLat = -1;
	/**
	 * Stays -1, -1 and "" until updateLocation stores real values; the OK handler sends whatever
	 * is held at click time.
	 */
	private double mCurrentLon = -1;
	private String mCurrentAddress = "";

	/**
	 * The argument keys "extra2", "extra3" and "extra4" are also used by onCreateView,
	 * changInformation, clearInformation and the OK handler. Renaming one means changing all of
	 * them.
	 */
	public static CallEditorFragment newInstance(Bitmap bm, String number, String name, int fromCase) {
		CallEditorFragment frag = new CallEditorFragment();
		Bundle args = new Bundle();
		args.putParcelable("extra2", bm);
		args.putString("extra3", number);
		args.putString("extra4", name);
		// Read once in onCreateView and captured by the OK and Cancel handlers, so later argument
		// changes do not affect it.
		args.putInt("_extra_from_case", fromCase);
		frag.setArguments(args);

		return frag;
	}

	/**
	 * Empty implementations of every callback, so the slide animations can override only
	 * onAnimationEnd to hide the panel that moved out.
	 */
	abstract class AbsAnimationListener implements AnimatorListener {

		@Override
		public void onAnimationCancel(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationStart(Animator animation) {
		}

	}

	/**
	 * Fills the editor from a stored call. Mood and photo are cleared first so values from an
	 * earlier call cannot remain when this one has none.
	 */
	public void fillData(CallInfo callInfo) {
		clearMood();
		clearUidPhoto();
		mMessage.setText("");
		String msgInfor = callInfo.getMessage();
		int moodInfor = callInfo.getMood();
		int priorityInfor = callInfo.getPriority();
		String uidInfor = callInfo.getUidPhoto();

		// Only LOW, MEDIUM and HIGH move the selection; any other priority leaves the buttons as
		// they were.
		if (priorityInfor == LOW) {
			animateButton(btnLow, btnLow, btnMedium, btnHigh, btnCritical, linearBgPrioritySelected);
		} else if (priorityInfor == MEDIUM) {
			animateButton(btnMedium, btnLow, btnMedium, btnHigh, btnCritical, linearBgPrioritySelected);
		} else if (priorityInfor == HIGH) {
			animateButton(btnHigh, btnLow, btnMedium, btnHigh, btnCritical, linearBgPrioritySelected);
		}

		// The not_recorded placeholder stands for no message, so the editor is left empty instead
		// of showing it as text.
		if (msgInfor.equals(getActivity().getString(R.string.not_recorded))) {
			msgInfor = "";
		}
		mMessage.setText(msgInfor);

		mMoodSelected = moodInfor;
		mUidSelected = uidInfor;

		// For MOOD_NONE the default mood drawable that clearMood set stays in place.
		if (mMoodSelected != CONST.MOOD_NONE) {
			int drawable = MoodUtil.getDrawableMood(mMoodSelected);
			mImgButton_ChooseMood.setBackgroundResource(drawable);
		}

		// The photo is loaded from the cache by its uid. If getFile returns null the image views
		// stay hidden, though mUidSelected still holds the uid.
		if (!uidInfor.equals("")) {
			File mFileImage = CacheManager.getInstance().getFile(getActivity(), uidInfor);
			if (mFileImage != null) {
				String url = mFileImage.getAbsolutePath();
				mBitmap = BitmapUtil.getInstance(getActivity()).decodeBitmapFromInputStream(url);
				mImgContent.setImageBitmap(mBitmap);
				mImgContent.setVisibility(View.VISIBLE);
				mBtnDeletePhoto.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Rewrites the arguments as well as the views, because the OK handler reads the number and
	 * name from the arguments at click time. A null name shows the unknown string, and a null
	 * bitmap shows the default contact picture.
	 */
	public void changInformation(Bitmap bm, String number, String name) {
		getArguments().putParcelable("extra2", bm);
		getArguments().putString("extra3", number);
		getArguments().putString("extra4", name);

		mMain.setText(name == null ? getActivity().getString(R.string.unknown) : name);
		mSecondary.setText(number == null ? "" : number);

		if (bm != null)
			mAvatarImg.setImageBitmap(ImageHelper.getRoundedCornerBitmap(bm, 48, getActivity()));
		else {
			Bitmap temp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture_150);
			mAvatarImg.setImageBitmap(temp);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read here for the first display only; later changes go through changInformation or
		// clearInformation.
		final Bitmap avatar = (Bitmap) getArguments().getParcelable("extra2");
		final String number = getArguments().getString("extra3");
		final String name = getArguments().getString("extra4");

		final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_set_priority, null);

		mAvatarImg = (ImageButton) view.findViewById(R.id.img);
		btnLow = (Button) view.findViewById(R.id.btn_low);
		btnMedium = (Button) view.findViewById(R.id.btn_medium);
		btnHigh = (Button) view.findViewById(R.id.btn_high);
		btnCritical = (Button) view.findViewById(R.id.btn_critial);

		linearBgPrioritySelected = (LinearLayout) view.findViewById(R.id.linearBgPrioritySelected);

		btnOk = (Button) view.findViewById(R.id.btn_call);
		btnCancel = (Button) view.findViewById(R.id.btn_cancel);

		mWrapperBtn = (LinearLayout) view.findViewById(R.id.button_wrapper);

		mMain = (TextView) view.findViewById(R.id.txt_main);
		mSecondary = (TextView) view.findViewById(R.id.txt_secondary);
		mListMessage = (ListView) view.findViewById(R.id.listview);

		mMessage = (EmojiconEditText) view.findViewById(R.id.msg);

		// Looks up the four slide panels that the animate methods move.
		initWrapper(view);

		TextView btnBack = (TextView) view.findViewById(R.id.btn_back);
		TextView btnBackChoosingMood = (TextView) view.findViewById(R.id.btn_back_pick_mood);
		mGvMood = (GridView) view.findViewById(R.id.gridview_mood);
		Button mBtnClearMood = (Button) view.findViewById(R.id.btn_clear_mood_include_pick_mood);
		tv_Counter = (TextView) view.findViewById(R.id.tv_CounterCharacter);
		mImgContent = (ImageView) view.findViewById(R.id.img_content_include_pick_priority);
		// The image, delete and clear-mood clicks go through this fragment's onClick, which
		// switches on view id.
		mImgContent.setOnClickListener(this);
		mBtnDeletePhoto = (ImageButton) view.findViewById(R.id.btn_delete_photo);
		mBtnDeletePhoto.setOnClickListener(this);

		mTxtLocation = (TextView) view.findViewById(R.id.txtLocation_pick_priority);
		mTxtLocation.setOnClickListener(this);

		if (avatar != null) {
			mAvatarImg.setImageBitmap(ImageHelper.getRoundedCornerBitmap(avatar, 48, getActivity()));
		}

		mListMessage.setEmptyView(view.findViewById(R.id.empty_tv));

		// The position indexes mMessages, which initListView loads when the list opens. The chosen
		// text replaces the editor content, and the same toggle then slides the list away.
		mListMessage.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if (mMessages != null) {
					MessageInfo info = mMessages.get(arg2);
					mMessage.setText(info.getMessage());

					animateMsgList(getActivity(), mWrapperPickPriority, mWrapperChooseMsg, mWrapperPickMoreOptions,
							mListMessage);

				}

			}
		});

		mImgButton_ChooseMood = (ImageButton) view.findViewById(R.id.pick_mood_include_pick_priority);

		// animateMoodGrid toggles, so one listener both opens the grid from the mood button and
		// closes it from the back button.
		OnClickListener onClickPickMood = new OnClickListener() {

			@Override
			public void onClick(View v) {
				animateMoodGrid(getActivity(), mWrapperPickPriority, mWrapperPickMood, mGvMood);
			}
		};

		mImgButton_ChooseMood.setOnClickListener(onClickPickMood);
		btnBackChoosingMood.setOnClickListener(onClickPickMood);

		// Stores the mood at this grid position, shows its drawable on the mood button, then
		// toggles the grid closed.
		mGvMood.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mArrayMoods != null) {
					mMoodSelected = mArrayMoods.get(position);

					int drawable = MoodUtil.getDrawableMood(mMoodSelected);
					mImgButton_ChooseMood.setBackgroundResource(drawable);
					MoodUtil.setAnimation(mImgButton_ChooseMood);
					animateMoodGrid(getActivity(), mWrapperPickPriority, mWrapperPickMood, mGvMood);
				}

			}
		});

		mBtnClearMood.setOnClickListener(this);

		mMain.setText(name == null ? getActivity().getString(R.string.unknown) : name);
		mSecondary.setText(number == null ? "" : number);

		OnClickListener onClickAnimateMsgList = new OnClickListener() {

			@Override
			public void onClick(View v) {
				animateMsgList(getActivity(), mWrapperPickPriority, mWrapperChooseMsg, mWrapperPickMoreOptions,
						mListMessage);
			}
		};
		btnBack.setOnClickListener(onClickAnimateMsgList);

		// One listener serves all four buttons; the clicked view becomes animateButton's mainBtn.
		OnClickListener onClickAnimateBtnPriority = new OnClickListener() {
			@Override
			public void onClick(View v) {
				animateButton((Button) v, btnLow, btnMedium, btnHigh, btnCritical, linearBgPrioritySelected);
			}
		};

		// The initial state: Medium selected with the medium background, and Low and High text in
		// white at alpha 150.
		btnMedium.setSelected(true);
		linearBgPrioritySelected.setBackgroundColor(getResources().getColor(R.color.bg_priority_medium));

		btnLow.setTextColor(Color.argb(150, 255, 255, 255));
		btnHigh.setTextColor(Color.argb(150, 255, 255, 255));

		btnLow.setOnClickListener(onClickAnimateBtnPriority);
		btnMedium.setOnClickListener(onClickAnimateBtnPriority);
		btnHigh.setOnClickListener(onClickAnimateBtnPriority);
		btnCritical.setOnClickListener(onClickAnimateBtnPriority);

		final int fromCase = getArguments().getInt("_extra_from_case");

		btnOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The arguments are read at click time so that changInformation and
				// clearInformation apply. After clearInformation the number is null, and OK then
				// does nothing.
				String currentNumber = getArguments().getString("extra3");
				String currentName = getArguments().getString("extra4");

				if (!TextUtils.isEmpty(currentNumber)) {
					Intent in = new Intent();
					// The priority comes from which button is selected, not from any stored field.
					int priority = getTypePriority(btnLow, btnMedium, btnHigh, btnCritical);
					// These keys must match the ones handleDialogResult reads back; it supplies
					// defaults when one is absent.
					in.putExtra("extra1", priority);
					in.putExtra("extra2", mMessage.getText().toString());
					in.putExtra("extra3", currentNumber);
					in.putExtra("extra_mood", mMoodSelected);
					in.putExtra("_extra_uid", mUidSelected);
					in.putExtra("_extra_lat", mCurrentLat);
					in.putExtra("_extra_lon", mCurrentLon);
					in.putExtra("_extra_address", mCurrentAddress);
					in.putExtra("_extra_name", currentName);

					// The result is set and handleDialogResult runs in the same click, before any
					// finish.
					getActivity().setResult(Activity.RESULT_OK, in);
					handleDialogResult(in);
					if (fromCase == CASE_FROM_CONTACT_TAB) {
						getActivity().finish();
					}
				}

			}
		});

		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any other fromCase value makes Cancel do nothing.
				if (fromCase == CASE_FROM_CONTACT_TAB) {
					getActivity().finish();
				} else if (fromCase == CASE_FROM_RCDIAL_TAB) {
					resetDataAndViewContent();
				}
			}
		});

		mMessage.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Past 50 characters the last character, both halves of an emoji, is removed and the
				// text is set again. Setting it fires this watcher again, so a 53-character paste is
				// trimmed pass by pass down to 50. Trimming always cuts at the end and moves the
				// cursor there.
				if (s.length() <= MAX_COUNT_CHARACTER)
					tv_Counter.setText(s.length() + "/" + MAX_COUNT_CHARACTER);
				else {
					String temp = s.delete(s.length() - Character.charCount(Character.codePointBefore(s, s.length())),
							s.length()).toString();
					mMessage.setText(temp);
					mMessage.setSelection(temp.length());
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// A single callbacks object serves as both the connection listener and the failure
		// listener.
		mECConnectionCallbacks = new LocationConnectionCallbacks(getActivity());
		mLocationClient = new LocationClient(getActivity().getApplicationContext(), mECConnectionCallbacks,
				mECConnectionCallbacks);

		// connect is called only when the client is neither connecting nor connected;
		// onDestroyView disconnects it.
		if (!mLocationClient.isConnecting() && !mLocationClient.isConnected()) {
			mLocationClient.connect();
		}

		initMoreOptions(view);
		return view;
	}

	/**
	 * Used by Cancel in the recent-dial case, returning the editor to its initial empty state.
	 */
	private void resetDataAndViewContent() {
		clearInformation();
		clearMood();
		clearUidPhoto();
	}

	private void clearMood() {
		mMoodSelected = CONST.MOOD_NONE;
		// Restores the default mood button drawable, which fillData keeps when the mood is
		// MOOD_NONE.
		mImgButton_ChooseMood.setBackgroundResource(R.drawable.btn_mood);
	}

	private void clearUidPhoto() {
		// Only the selection and the image views are reset; the cached photo file is not deleted
		// here.
		mUidSelected = "";
		showOrHideLayoutImage(false);
	}

	private void clearInformation() {
		// The OK handler reads the number from the arguments, so they are cleared with the views.
		getArguments().putParcelable("extra2", null);
		getArguments().putString("extra3", null);
		getArguments().putString("extra4", null);
		mMessage.setText("");
		mMain.setText("");
		mSecondary.setText("");
		// Passing btnMedium as mainBtn reselects Medium and restores its background, matching the
		// initial state set in onCreateView.
		animateButton(btnMedium, btnLow, btnMedium, btnHigh, btnCritical, linearBgPrioritySelected);
		tv_Counter.setText("0/" + MAX_COUNT_CHARACTER);
		Bitmap temp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture_150);
		mAvatarImg.setImageBitmap(temp);
	}

	/**
	 * Connects the more-options button, the back button of the options panel, and the options grid
	 * to their panels.
	 */
	private void initMoreOptions(View view) {
		OnClickListener onClickPickMoreOptions = new OnClickListener() {
			@Override
			public void onClick(View v) {
				animateMoreOptions(getActivity(), mWrapperPickPriority, mWrapperPickMoreOptions, mGvMoreOptions);
			}

		};
		mImgBtnPickMoreOptions = (ImageButton) view.findViewById(R.id.pick_more_include_pick_priority);
		mImgBtnPickMoreOptions.setBackgroundResource(R.drawable.ic_add_more_options);
		mImgBtnPickMoreOptions.setOnClickListener(onClickPickMoreOptions);
		mImgBtnPickMoreOptions.setBackgroundResource(R.drawable.btn_pick_msg);

		OnClickListener onClickAnimateMsgList = new OnClickListener() {
			@Override
			public void onClick(View v) {
				animateMsgList(getActivity(), mWrapperPickPriority, mWrapperChooseMsg, mWrapperPickPriority,
						mListMessage);
			}
		};

		mImgBtnPickMoreOptions.setOnClickListener(onClickAnimateMsgList);

		mGvMoreOptions = (GridView) view.findViewById(R.id.gridview_options);

		// The back button uses the same toggle as the options button, so it slides the options
		// panel closed.
		mBtnBackPickMoreOptions = (TextView) view.findViewById(R.id.btn_back_pick_more_options);
		mBtnBackPickMoreOptions.setOnClickListener(onClickPickMoreOptions);

		// The option value at the clicked position picks the action. The message option opens the
		// stored-message list, emoticons starts PickEmojiActivity for a result, and image shows a
		// popup anchored to the clicked cell.
		mGvMoreOptions.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int optionsValue = mArrayMoreOptions.get(position);
				if (optionsValue == CONST.OPTIONS_ADD_MESSAGE) {

					animateMsgList(getActivity(), mWrapperPickPriority, mWrapperChooseMsg, mWrapperPickMoreOptions,
							mListMessage);

				} else if (optionsValue == CONST.OPTIONS_ADD_EMOTICONS) {
					startActivityForResult(new Intent(getActivity(), PickEmojiActivity.class), PICK_EMOJI_CODE);

				} else if (optionsValue == CONST.OPTIONS_ADD_IMAGE) {
					onAddMedia(view);
				}

			}
		});

	}

	private void initWrapper(View view) {
		mWrapperChooseMsg = (LinearLayout) view.findViewById(R.id.wrapperChooseMsg);
		mWrapperPickPriority = (LinearLayout) view.findViewById(R.id.wrapperPickPriority);
		mWrapperPickMood = (LinearLayout) view.findViewById(R.id.wrapperPickMood);
		mWrapperPickMoreOptions = (LinearLayout) view.findViewById(R.id.wrapperPickMoreOptions);
	}

	private LocationConnectionCallbacks mECConnectionCallbacks;
	private TextView mBtnBackPickMoreOptions;

	/**
	 * Shows the add-media popup anchored to v and forwards the chosen item id to onMediaClick.
	 * Returning true marks the click as handled.
	 */
	private void onAddMedia(View v) {
		PopupMenu popupMenu = new PopupMenu(getActivity(), v);
		popupMenu.getMenuInflater().inflate(R.menu.menu_add_media, popupMenu.getMenu());
		popupMenu.setOnMenuItemClickListener(new OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				CallEditorFragment.this.onMediaClick(item.getItemId());
				return true;
			}
		});

		popupMenu.show();

	}

	/**
	 * Gallery picking returns a content Uri through onActivityResult. For the camera, a new cache
	 * uid is generated first and its file Uri is passed as EXTRA_OUTPUT, so the photo is written
	 * straight into the cache under that uid.
	 */
	protected void onMediaClick(int id) {
		if (id == R.id.btn_attach_photo) {
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
			startActivityForResult(photoPickerIntent, SELECT_PHOTO_CODE);
		} else if (id == R.id.btn_take_photo) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			mCurrentUIDImageCap = CacheManager.getInstance().genUId();
			File file = CacheManager.getInstance().getFile(getActivity(), mCurrentUIDImageCap);
			mUrImageCap = Uri.fromFile(file);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mUrImageCap);
			startActivityForResult(intent, TAKE_PHOTO_CODE);
		}
	}

	/**
	 * Inserts the emoji at the cursor, replacing any selection. min and max cover a selection made
	 * backwards. A negative start means the field has no selection, and the emoji is appended.
	 */
	private static void input(EditText editText, Emojicon emojicon) {
		if (editText == null || emojicon == null) {
			return;
		}

		int start = editText.getSelectionStart();
		int end = editText.getSelectionEnd();
		if (start < 0) {
			editText.append(emojicon.getEmoji());
		} else {
			editText.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji(), 0,
					emojicon.getEmoji().length());
		}
	}

	/**
	 * Every branch toggles the more-options panel afterwards, whether or not the result is OK,
	 * because the pick started from that panel.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_EMOJI_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				Emojicon emojicon = (Emojicon) data.getSerializableExtra(EXTRA_EMOJICON_SELECTED);

				input(mMessage, emojicon);
			}
			animateMoreOptions(getActivity(), mWrapperPickPriority, mWrapperPickMoreOptions, mGvMood);

		} else if (requestCode == SELECT_PHOTO_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					final Uri uri = data.getData();
					if (uri != null) {
						// Copying and decoding the picked image runs off the UI thread in
						// MyAddImageAsynTask.
						new MyAddImageAsynTask(getActivity(), uri, SELECT_PHOTO_CODE).execute();
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
				}

			}
			animateMoreOptions(getActivity(), mWrapperPickPriority, mWrapperPickMoreOptions, mGvMood);

		} else if (requestCode == TAKE_PHOTO_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				new MyAddImageAsynTask(getActivity(), mUrImageCap, TAKE_PHOTO_CODE).execute();
			} else {
				// A cancelled capture removes the file reserved for it in onMediaClick, so no
				// empty cache entry stays behind.
				File f = CacheManager.getInstance().getFile(getActivity(), mCurrentUIDImageCap);
				f.delete();
			}
			animateMoreOptions(getActivity(), mWrapperPickPriority, mWrapperPickMoreOptions, mGvMood);
		}

	}

	/**
	 * Brings an image into the cache and shows it. onPreExecute shows a loading drawable.
	 * doInBackground caches, resizes if needed, and decodes the image. onPostExecute sets mBitmap
	 * and mUidSelected on the UI thread.
	 */
	private class MyAddImageAsynTask extends AsyncTask<Void, Void, Bitmap> {
		private Context mContext;
		private Uri mUri;
		private BitmapUtil mBitmapUtil;
		private CacheManager mCacheManager;
		private String mUid;
		private int mMode;

		public MyAddImageAsynTask(Context context, Uri uri, int mode) {
			mContext = context;
			mUri = uri;
			mBitmapUtil = BitmapUtil.getInstance(mContext);
			mCacheManager = CacheManager.getInstance();
			mMode = mode;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mImgContent.setVisibility(View.VISIBLE);
			mImgContent.setImageDrawable(mContext.getResources().getDrawable(R.drawable.image_loading));
		}

		@Override
		protected Bitmap doInBackground(Void... params) {

			Bitmap bm = null;

			try {
				// A gallery image is copied into the cache and gets a new uid. A camera image is
				// already in the cache under mCurrentUIDImageCap.
				if (mMode == SELECT_PHOTO_CODE) {
					InputStream is = mContext.getContentResolver().openInputStream(mUri);
					mUid = mCacheManager.putInputStream(is);
				} else {
					mUid = mCurrentUIDImageCap;
				}

				mBitmapUtil.saveBitmapFixUI(mUid);

				File fileTemp = mCacheManager.getFile(mContext, mUid);

				Log.e("Size", Formatter.formatFileSize(mContext, fileTemp.length()));

				// shrink large images before caching them
				if (fileTemp.length() >= 512000L) {
					Log.e("NeedResize", "Resize");
					String tempUrl = fileTemp.getAbsolutePath();
					Bitmap bmResize = mBitmapUtil.resizeBitmap(tempUrl);
					InputStream newIS = mBitmapUtil.bitmapToInputStream(bmResize);
					mCacheManager.putInputStream(mUid, newIS);
				}

				File mFileImage = mCacheManager.getFile(mContext, mUid);
				String url = mFileImage.getAbsolutePath();
				bm = mBitmapUtil.decodeBitmapFromInputStream(url);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			return bm;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// A failed load hides the image and delete button and keeps the previous mUidSelected.
			if (result == null) {
				showOrHideLayoutImage(false);
			} else {
				mBitmap = result;
				mImgContent.setImageBitmap(result);
				mUidSelected = mUid;
				mBtnDeletePhoto.setVisibility(View.VISIBLE);

			}
		}

	}

	/**
	 * true shows both the image and its delete button, and false removes both from the layout with
	 * GONE.
	 */
	private void showOrHideLayoutImage(boolean value) {
		if (value) {
			mImgContent.setVisibility(View.VISIBLE);
			mBtnDeletePhoto.setVisibility(View.VISIBLE);
		} else {
			mImgContent.setVisibility(View.GONE);
			mBtnDeletePhoto.setVisibility(View.GONE);
		}

	}

	/**
	 * Reloads every stored message from the database each time the list opens, so mMessages
	 * matches what the list shows for the item-click lookup.
	 */
	private void initListView(Context context, ListView lv) {
		mMessages = Dbhelper.getInstance(context).getAllMessage();
		MessageActivity.BaseMessageAdapter adapter = new MessageActivity.BaseMessageAdapter(context, 0, mMessages);
		lv.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroyView() {
		// Pairs with the connect in onCreateView.
		mLocationClient.disconnect();
		super.onDestroyView();
	}

	private List<MessageInfo> mMessages;

	/**
	 * Only the first call builds the 16 moods and sets the adapter; later calls keep both. The add
	 * order fixes which mood each grid position stands for.
	 */
	private void initGridViewMood(Context context, GridView gv) {
		if (mArrayMoods == null) {
			mArrayMoods = new ArrayList<Integer>();
			mArrayMoods.add(CONST.MOOD_I_LOVE_IT_SO_MUCH);
			mArrayMoods.add(CONST.MOOD_I_HAVE_AN_IDEA);
			mArrayMoods.add(CONST.MOOD_LOL);
			mArrayMoods.add(CONST.MOOD_I_AM_NOT_HAPPY);
			mArrayMoods.add(CONST.MOOD_I_WAS_WONDERING);
			mArrayMoods.add(CONST.MOOD_I_AM_SURPRISED);
			mArrayMoods.add(CONST.MOOD_I_AM_HURRY);
			mArrayMoods.add(CONST.MOOD_TROLL);
			mArrayMoods.add(CONST.MOOD_I_AM_SICK);
			mArrayMoods.add(CONST.MOOD_I_AM_SCARED);
			mArrayMoods.add(CONST.MOOD_I_HAVE_A_GOOD_NEW);
			mArrayMoods.add(CONST.MOOD_I_HAVE_A_BAD_NEW);
			mArrayMoods.add(CONST.MOOD_SPECIAL_HELP);
			mArrayMoods.add(CONST.MOOD_SPECIAL_INFO);
			mArrayMoods.add(CONST.MOOD_SPECIAL_DANGER);
			mArrayMoods.add(CONST.MOOD_SPECIAL_LOCK);

			MoodAdapter moodAdapter = new MoodAdapter(context, 0, mArrayMoods);
			gv.setAdapter(moodAdapter);
			moodAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Built once, like the mood grid; positions 0, 1 and 2 map to image, emoticons and message.
	 */
	private void initGridViewMoreOptions(Context context, GridView gv) {
		if (mArrayMoreOptions == null) {
			mArrayMoreOptions = new ArrayList<Integer>();
			mArrayMoreOptions.add(CONST.OPTIONS_ADD_IMAGE);
			mArrayMoreOptions.add(CONST.OPTIONS_ADD_EMOTICONS);
			mArrayMoreOptions.add(CONST.OPTIONS_ADD_MESSAGE);

			MoreOptionsAdapter moreOptionsAdapter = new MoreOptionsAdapter(context, 0, mArrayMoreOptions);
			gv.setAdapter(moreOptionsAdapter);
			moreOptionsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * v1 is the priority panel and v2 the message list. v3 is the panel slid out when the list
	 * opens; closing the list brings back v1. Opening slides v3 left off screen, then moves v2
	 * from one width to the right to 0, hides the OK and Cancel row, and reloads the list. Closing
	 * slides v2 right and returns v1 to 0.
	 */
	private void animateMsgList(final Context context, final ViewGroup v1, final ViewGroup v2, final ViewGroup v3,
			final ListView lv) {
		if (!mIsPickingMsg) {

			v3.animate().translationX(-v3.getWidth()).setDuration(300).start();
			v3.animate().setListener(new AbsAnimationListener() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					v3.setVisibility(View.GONE);
				}

			});
			mIsPickMoreOptions = !mIsPickMoreOptions;
			v2.setTranslationX(v2.getWidth());
			v2.setVisibility(View.VISIBLE);
			v2.animate().translationX(0).setDuration(300).start();
			// View.animate returns the same animator each time for a view, so the hide-on-end
			// listener from an earlier slide-out is cleared here. Without this it would hide the
			// panel that is sliding in.
			v2.animate().setListener(null);
			mWrapperBtn.setVisibility(View.GONE);
			initListView(context, lv);
		} else {
			v2.animate().translationX(v2.getWidth()).setDuration(300).start();
			v2.animate().setListener(new AbsAnimationListener() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					v2.setVisibility(View.GONE);
				}

			});
			// v1 is made visible before it slides in, because its earlier slide-out hid it with
			// GONE.
			v1.setVisibility(View.VISIBLE);
			v1.animate().translationX(0).setDuration(300).start();
			v1.animate().setListener(null);

			mWrapperBtn.setVisibility(View.VISIBLE);

		}

		mIsPickingMsg = !mIsPickingMsg;

	}

	/**
	 * Same pattern as animateMsgList, with v1 the priority panel and v2 the mood panel. Opening
	 * also builds the mood grid on first use.
	 */
	private void animateMoodGrid(final Context context, final ViewGroup v1, final ViewGroup v2, final GridView gv) {
		if (!mIsPickingMood) {

			v1.animate().translationX(-v1.getWidth()).setDuration(300).start();
			v1.animate().setListener(new AbsAnimationListener() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					v1.setVisibility(View.GONE);
				}

			});

			v2.setTranslationX(v2.getWidth());
			v2.setVisibility(View.VISIBLE);
			v2.animate().translationX(0).setDuration(300).start();
			v2.animate().setListener(null);

			mWrapperBtn.setVisibility(View.GONE);
			initGridViewMood(context, gv);

		} else {

			v2.animate().translationX(v2.getWidth()).setDuration(300).start();
			v2.animate().setListener(new AbsAnimationListener() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					v2.setVisibility(View.GONE);
				}

			});
			v1.setVisibility(View.VISIBLE);
			v1.animate().translationX(0).setDuration(300).start();
			v1.animate().setListener(null);

			mWrapperBtn.setVisibility(View.VISIBLE);

		}

		mIsPickingMood = !mIsPickingMood;

	}

	/**
	 * Same slide pattern for the more-options panel. Opening builds the options grid on first use
	 * and hides the OK and Cancel row.
	 */
	private void animateMoreOptions(final Context context, final ViewGroup v1, final ViewGroup v2, final GridView gv) {
		if (!mIsPickMoreOptions) {

			v1.animate().translationX(-v1.getWidth()).setDuration(300).start();
			v1.animate().setListener(new AbsAnimationListener() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					v1.setVisibility(View.GONE);
				}

			});

			v2.setTranslationX(v2.getWidth());
			v2.setVisibility(View.VISIBLE);
			v2.animate().translationX(0).setDuration(300).start();
			v2.animate().setListener(null);

			mWrapperBtn.setVisibility(View.GONE);
			initGridViewMoreOptions(context, gv);

		} else {

			v2.animate().translationX(v2.getWidth()).setDuration(300).start();
			v2.animate().setListener(new AbsAnimationListener() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					v2.setVisibility(View.GONE);
				}

			});
			v1.setVisibility(View.VISIBLE);
			v1.animate().translationX(0).setDuration(300).start();
			v1.animate().setListener(null);

			mWrapperBtn.setVisibility(View.VISIBLE);

		}

		mIsPickMoreOptions = !mIsPickMoreOptions;

	}

	/**
	 * Checks the buttons in order and returns the first selected one. When none of the first three
	 * is selected the result is CRITICAL, even if btn4 is not selected either.
	 */
	public int getTypePriority(Button btn1, Button btn2, Button btn3, Button btn4) {
		if (btn1.isSelected()) {
			return LOW;
		} else if (btn2.isSelected()) {
			return MEDIUM;
		} else if (btn3.isSelected()) {
			return HIGH;
		} else {
			return CRITICAL;
		}
	}

	/**
	 * mainBtn is selected only when its vertical scale is 1.0. Buttons are matched by view id. The
	 * non-matching buttons among btn2 to btn4 are deselected and dimmed. The matching one sets the
	 * low, medium or high background and bold text. btn5 is only ever deselected. For example,
	 * clicking High deselects Low and Medium, paints the high background, bolds High, and
	 * deselects Critical.
	 */
	@SuppressLint("NewApi")
	public void animateButton(Button mainBtn, Button btn2, Button btn3, Button btn4, Button btn5,
			LinearLayout linearBg) {

		if (mainBtn.getScaleY() == 1.0f) {
			mainBtn.setSelected(true);

		}
		if (btn2.getId() != mainBtn.getId()) {
			btn2.setSelected(false);
			btn2.setTextColor(getActivity().getResources().getColor(R.color.txt_color_priority_inactive));
			btn2.setTypeface(null, Typeface.NORMAL);
		} else {
			linearBg.setBackgroundColor(getActivity().getResources().getColor(R.color.bg_priority_low));
			btn2.setTextColor(getActivity().getResources().getColor(R.color.txt_color_priority_active));
			btn2.setTypeface(null, Typeface.BOLD);
		}

		if (btn3.getId() != mainBtn.getId()) {
			btn3.setSelected(false);
			btn3.setTextColor(getActivity().getResources().getColor(R.color.txt_color_priority_inactive));
			btn3.setTypeface(null, Typeface.NORMAL);
		} else {
			linearBg.setBackgroundColor(getActivity().getResources().getColor(R.color.bg_priority_medium));
			btn3.setTextColor(getActivity().getResources().getColor(R.color.txt_color_priority_active));
			btn3.setTypeface(null, Typeface.BOLD);
		}

		if (btn4.getId() != mainBtn.getId()) {
			btn4.setSelected(false);
			btn4.setTextColor(getActivity().getResources().getColor(R.color.txt_color_priority_inactive));
			btn4.setTypeface(null, Typeface.NORMAL);

		} else {
			linearBg.setBackgroundColor(getActivity().getResources().getColor(R.color.bg_priority_high));
			btn4.setTextColor(getActivity().getResources().getColor(R.color.txt_color_priority_active));
			btn4.setTypeface(null, Typeface.BOLD);
		}
		if (btn5.getId() != mainBtn.getId()) {
			btn5.setSelected(false);
		}
	}

	/**
	 * Builds a CallInfo from the result extras and inserts it as a new log row. The row id is
	 * saved with the number as the user entered it, and TaskService is started with ACTION_CALL.
	 * The recipient number is normalized and the sender comes from Config. A missing extra falls
	 * back to LOW, MOOD_NONE or -1.
	 */
	public void handleDialogResult(Intent data) {
		int priority = data.getIntExtra("extra1", LOW);
		String msg = data.getStringExtra("extra2");
		String origTonumber = data.getStringExtra("extra3");
		String toNumber = PhoneUtils.normalizePhoneNumber(getActivity(), origTonumber);
		String fromNumber = Config.getMyNumber(getActivity());
		int mood = data.getIntExtra("extra_mood", CONST.MOOD_NONE);
		String uid = data.getStringExtra("_extra_uid");
		double lat = data.getDoubleExtra("_extra_lat", -1);
		double lon = data.getDoubleExtra("_extra_lon", -1);
		String address = data.getStringExtra("_extra_address");
		String name = data.getStringExtra("_extra_name");

		// insert log call
		CallInfo info = new CallInfo(fromNumber, toNumber, priority, msg, System.currentTimeMillis());
		info.setMood(mood);
		info.setUidPhoto(uid);
		// The log row starts in SUCCESS_DISPLAY_MSG state with an empty cid.
		info.setStateCall(CallInfo.SUCCESS_DISPLAY_MSG);
		info.setCid(CONST.CID_EMPTY);
		info.setLat(lat);
		info.setLon(lon);
		info.setAddress(address);
		long id = Dbhelper.getInstance(getActivity()).insertNewLog(info);

		Config.saveLastestCalllogInfo(getActivity(), id, origTonumber);

		// do call
		Intent service = new Intent(getActivity(), TaskService.class);
		service.setAction("com.mivavan.enhancedcalls.service.ACTION_CALL");
		service.putExtra("extra_callinfo", info);
		service.putExtra("extra_origtonumber", origTonumber);
		service.putExtra("extra_call_name", name);
		getActivity().startService(service);
	}

	class ViewHolder {
		TextView main, secondary;
		Button btnLow, btnMedium, btnHigh, btnCritical;
		LinearLayout linearBgPrioritySelected;
	}

	/**
	 * Dispatches the clicks registered with this in onCreateView. The image opens the viewer only
	 * once a bitmap has been loaded. Delete clears the photo, and clear mood resets the mood and
	 * toggles the mood grid closed.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_content_include_pick_priority:

			if (mBitmap != null) {
				Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
				intent.putExtra("_EXTRA_KEY_PHOTO_VIEWER", mUidSelected);
				startActivity(intent);
			}

			break;

		case R.id.btn_delete_photo:
			clearUidPhoto();
			break;

		case R.id.btn_clear_mood_include_pick_mood:
			clearMood();
			animateMoodGrid(getActivity(), mWrapperPickPriority, mWrapperPickMood, mGvMood);
			break;

		}

	}

	/**
	 * Carries latitude, longitude and address from a background task to updateLocation on the UI
	 * thread.
	 */
	class LocationInfo {
		public double lat;
		public double lon;
		public String address;
	}

	class LocationConnectionCallbacks implements ConnectionCallbacks, OnConnectionFailedListener {
		private Context mContext;

		public LocationConnectionCallbacks(Context context) {
			mContext = context;
		}

		/**
		 * Returns {latitude, longitude} from the first last-known location found among the enabled
		 * providers. With none found the array keeps Java's default {0.0, 0.0}.
		 */
		private double[] getGPS() {
			LocationManager lm = (LocationManager) getActivity().getSystemService(
					android.content.Context.LOCATION_SERVICE);
			List<String> providers = lm.getProviders(true);

			/*
			 * Try the enabled providers from last to first and take the first
			 * last known location found
			 */
			Location l = null;

			for (int i = providers.size() - 1; i >= 0; i--) {
				l = lm.getLastKnownLocation(providers.get(i));
				if (l != null)
					break;
			}

			double[] gps = new double[2];
			if (l != null) {
				gps[0] = l.getLatitude();
				gps[1] = l.getLongitude();
			}

			return gps;
		}

		/**
		 * Starts a background task; onPostExecute calls updateLocation only for a non-null result.
		 */
		@Override
		public void onConnected(Bundle arg0) {
			new AsyncTask<Void, Void, LocationInfo>() {

				@Override
				protected LocationInfo doInBackground(Void... params) {
					return null;
				}

				@Override
				protected void onPostExecute(LocationInfo result) {
					if (result != null) {
						updateLocation(result.lat, result.lon, result.address);
					}

				}

			}.execute();

		}

		@Override
		public void onConnectionFailed(ConnectionResult arg0) {
			// A failed connection is only logged, so the location fields keep their -1 defaults.
			Log.e("onConnectionFailed", "" + arg0.toString());
		}

		@Override
		public void onDisconnected() {
			Log.e("onDisconnected", "onDisconnected");

		}

	}

	/**
	 * Stores the values the OK handler sends. The location text is shown only for a non-empty
	 * address and is hidden otherwise.
	 */
	private void updateLocation(double lat, double lon, String address) {
		mCurrentLat = lat;
		mCurrentLon = lon;
		mCurrentAddress = address;

		if (!TextUtils.isEmpty(mCurrentAddress)) {
			mTxtLocation.setVisibility(View.VISIBLE);
			mTxtLocation.setText(mCurrentAddress);
		} else {
			mTxtLocation.setVisibility(View.GONE);
		}
	}

	/**
	 * Joins the best match's address lines, locality and country with ", ", skipping empty parts.
	 * For example, lines "A" and "B", locality "C" and country "D" give "A, B, C, D". Any
	 * Throwable, such as a geocoder failure, is printed, and whatever was built so far is
	 * returned, possibly "".
	 */
	public String getAddress(Context context, double latitude, double longitude) {
		StringBuilder b = new StringBuilder("");
		try {
			Geocoder geocoder;
			List<Address> addresses;
			geocoder = new Geocoder(context, Locale.getDefault());

			// only the best match is needed
			addresses = geocoder.getFromLocation(latitude, longitude, 1);

			boolean first = true;

			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				// getMaxAddressLineIndex returns -1 when the address has no lines, and the loop
				// then does not run.
				int lc = address.getMaxAddressLineIndex();
				for (int i = 0; i <= lc; i++) {
					first = append(b, address.getAddressLine(i), first);
				}
				first = append(b, address.getLocality(), first);
				first = append(b, address.getCountryName(), first);
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}

		return b.toString();
	}

	/**
	 * Appends non-empty text, separated from earlier parts by a comma.
	 * 
	 * @return next first flag
	 */
	private boolean append(StringBuilder b, String text, boolean first) {
		// Example: with an empty builder, first true and text "A" give "A" and return false. The
		// next call with "B" appends ", B". Null or empty text leaves both the builder and the
		// flag unchanged.
		if (!TextUtils.isEmpty(text)) {
			if (first) {
				first = false;
			} else {
				b.append(", ");
			}
			b.append(text);
		}
		return first;
	}
}
