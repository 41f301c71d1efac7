/*
 * Shows a call's details in an overlay panel and handles taps on it. A constructor inflates the
 * shared layout and binds its child views. setInfoIncommingCall or setInfoCaller then fill those
 * views from a CallInfo and decide which mood, message, photo and address parts appear. Both fill
 * methods store in keyPhoto the cache key of a photo that decoded, and a tap on the image reads it
 * to open the viewer. The clear button fades the panel out and then runs the callback passed in,
 * and resetView restores the panel's opacity so it can be reused.
 */
package com.mivavan.enhancedcalls.service;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivavan.enhancedcalls.cache.CacheManager;
import com.mivavan.enhancedcalls.model.CallInfo;
import com.mivavan.enhancedcalls.ui.activity.ImageViewerActivity;
import com.mivavan.enhancedcalls.utils.BitmapUtil;
import com.mivavan.enhancedcalls.utils.CONST;
import com.mivavan.enhancedcalls.utils.ContactUtils;
import com.mivavan.enhancedcalls.utils.MoodUtil;
import com.mivavan.util.LocaleUtil;
import com.mirivex.R;

import java.io.InputStream;

public class FloatingView extends FrameLayout implements View.OnClickListener {

    TextView mMain;
    TextView mSecondary;
    TextView mTxtStatus, mTxtDetailCaller;
    ImageView mImgMood, mImgMood2;
    LinearLayout mLinearMood2;
    /**
     * Cache key of the photo currently shown. It stays empty unless a bitmap actually decoded, so
     * a tap on the image opens the viewer only when a picture is present.
     */
    String keyPhoto = "";
    ImageView mImgContent;
    TextView mTxtLocation;
    LinearLayout mLinearContent;
    ImageButton mBtnClear;
    LinearLayout mParent;
    /**
     * Runs when the clear button's fade-out ends. Only the Runnable constructor sets it.
     */
    Runnable mCallback;
    Context mContext;

    /**
     * Binds the same views as the Runnable constructor except the parent container and the clear
     * button, and stores no callback, so those three fields stay null here.
     */
    public FloatingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_show_callinfo, this);         //add layout

        mMain = (TextView) findViewById(R.id.txt_priority);
        mSecondary = (TextView) findViewById(R.id.txt_msg);
        mTxtStatus = (TextView) findViewById(R.id.txt_status_floatingview);
        mTxtDetailCaller = (TextView) findViewById(R.id.txt_Detail_Caller_float_mesg);
        mImgMood = (ImageView) findViewById(R.id.imgMood_showCallInfo);
        mLinearMood2 = (LinearLayout) findViewById(R.id.linear_ShowCallInfoMood2);
        mImgMood2 = (ImageView) findViewById(R.id.imgMood_showCallInfo2);
        mImgContent = (ImageView) findViewById(R.id.img_content_view_call_info);
        mTxtLocation = (TextView) findViewById(R.id.txtLocation_show_callinfo);
        mTxtLocation.setOnClickListener(this);
        mImgContent.setOnClickListener(this);
        mLinearContent = (LinearLayout) findViewById(R.id.parent_content);
        mContext = context;
    }

    public FloatingView(Context context, Runnable callback) {
        super(context);
        LocaleUtil.setLocale(context);
        //add layout
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_show_callinfo, this);         //add layout

        mMain = (TextView) findViewById(R.id.txt_priority);
        mParent = (LinearLayout) findViewById(R.id.parent_main);
        mSecondary = (TextView) findViewById(R.id.txt_msg);
        mBtnClear = (ImageButton) findViewById(R.id.btn_clear);
        mBtnClear.setOnClickListener(this);
        mCallback = callback;
        mTxtStatus = (TextView) findViewById(R.id.txt_status_floatingview);
        mTxtDetailCaller = (TextView) findViewById(R.id.txt_Detail_Caller_float_mesg);
        mImgMood = (ImageView) findViewById(R.id.imgMood_showCallInfo);
        mLinearMood2 = (LinearLayout) findViewById(R.id.linear_ShowCallInfoMood2);
        mImgMood2 = (ImageView) findViewById(R.id.imgMood_showCallInfo2);
        mImgContent = (ImageView) findViewById(R.id.img_content_view_call_info);
        mTxtLocation = (TextView) findViewById(R.id.txtLocation_show_callinfo);
        mTxtLocation.setOnClickListener(this);
        mImgContent.setOnClickListener(this);
        mLinearContent = (LinearLayout) findViewById(R.id.parent_content);
        mContext = context;
    }

    public void setInfoIncommingCall(CallInfo info) {
        // The priority label is inserted into the call_priority format string.
        mMain.setText(getContext().getString(R.string.call_priority, info.getTextPriority(getContext())));
        setBackgroundFloatingView(info.getPriority());
        if (info.getMessage() != null) {
            mSecondary.setText(info.getMessage());
        }
        // The status line is hidden for incoming calls, while setInfoCaller shows it.
        goneStatus(true);
        // The receiver's display name is looked up from the contacts by the destination number.
        mTxtDetailCaller.setText(getResources().getString(R.string.txt_detail_receiver_floating_view) + " "
                + ContactUtils.getNameDisplayContact(mContext, info.getToNumber()));
        // Holds the content block's visibility for when there is no message. INVISIBLE keeps the
        // block's space when no mood is drawn, and GONE collapses it when the mood images are
        // shown.
        int visibilityContent = View.INVISIBLE;
        if (info.getMood() == CONST.MOOD_NONE){
            mImgMood.setVisibility(View.GONE);
            mImgMood2.setVisibility(View.GONE);
        }else{
            visibilityContent = View.GONE;
            mImgMood.setVisibility(View.VISIBLE);
            mImgMood2.setVisibility(View.VISIBLE);
            mImgMood.setBackgroundResource(MoodUtil.getDrawableMood(info.getMood()));
            MoodUtil.setAnimation(mImgMood);
            mImgMood2.setBackgroundResource(MoodUtil.getDrawableMood(info.getMood()));
            MoodUtil.setAnimation(mImgMood2);
        }

        // With a message, the second mood row is dropped and the text is shown large. Without one,
        // the first mood image is hidden as well, leaving only the second row. Example: with a
        // mood set and an empty message, mImgMood is GONE, mImgMood2 is VISIBLE and the content is
        // GONE. With no mood and an empty message, both images are GONE and the content is
        // INVISIBLE.
        if(!TextUtils.isEmpty(info.getMessage())){
            mLinearMood2.setVisibility(View.GONE);
            mLinearContent.setVisibility(View.VISIBLE);
            mSecondary.setText(info.getMessage());
            mSecondary.setTextSize(20);
        } else{
            mImgMood.setVisibility(View.GONE);
            mLinearMood2.setVisibility(View.VISIBLE);
            mSecondary.setTextSize(10);
            mLinearContent.setVisibility(visibilityContent);
        }

        // keyPhoto is cleared and the image hidden first. They are restored only if the cache
        // returns a stream for the key and that stream decodes to a bitmap. A cache miss or a
        // failed decode leaves no photo and makes the image tap do nothing.
        if (!TextUtils.isEmpty(info.getUidPhoto())) {
            keyPhoto = "";
            mImgContent.setVisibility(View.GONE);
            String key = info.getUidPhoto();
            CacheManager cache = CacheManager.getInstance();
            InputStream in = cache.getInputStream(key);
            if (in != null) {
                Bitmap bm = BitmapUtil.getInstance(mContext).getBitmapFromInputStream(in);
                if(bm != null) {
                    mImgContent.setVisibility(View.VISIBLE);
                    mImgContent.setImageBitmap(bm);
                    keyPhoto = info.getUidPhoto();
                }
            }

        } else {
            keyPhoto = "";
            mImgContent.setVisibility(View.GONE);
        }

        // The location line appears only when an address is present.
        if(!TextUtils.isEmpty(info.getAddress())) {
            mTxtLocation.setVisibility(View.VISIBLE);
            mTxtLocation.setText(info.getAddress());
        } else{
            mTxtLocation.setVisibility(View.GONE);
        }

    }

    /**
     * Only LOW, MEDIUM and HIGH change the background, so any other value leaves the previous
     * drawable in place. It writes to mParent, which only the Runnable constructor binds.
     */
    public void setBackgroundFloatingView(int priority){
        if (priority == CallInfo.LOW)
            mParent.setBackgroundResource(R.drawable.bg_message_base_low);
        else if (priority == CallInfo.MEDIUM)
            mParent.setBackgroundResource(R.drawable.bg_message_base_medium);
        else if (priority == CallInfo.HIGH)
            mParent.setBackgroundResource(R.drawable.bg_message_base_high);
    }


    /**
     * Caller-side counterpart of setInfoIncommingCall. Here the status line stays visible, the
     * caller's name is passed in rather than looked up, and the message TextView itself is shown
     * or hidden instead of the whole content block.
     */
    public void setInfoCaller(CallInfo info, String name) {
        mMain.setText(getContext().getString(R.string.call_priority, info.getTextPriority(getContext())));
        if (info.getMessage() != null) {
            mSecondary.setText(info.getMessage());
        }
        setBackgroundFloatingView(info.getPriority());
        goneStatus(false);
        mTxtDetailCaller.setText(getResources().getString(R.string.txt_detail_caller_floating_view) + " " + name);
        int visibilityContent = View.INVISIBLE;
        if (info.getMood() == CONST.MOOD_NONE){
            mImgMood.setVisibility(View.GONE);
            mImgMood2.setVisibility(View.GONE);
        }else{
            visibilityContent = View.GONE;
            mImgMood.setVisibility(View.VISIBLE);
            mImgMood2.setVisibility(View.VISIBLE);
            mImgMood.setBackgroundResource(MoodUtil.getDrawableMood(info.getMood()));
            MoodUtil.setAnimation(mImgMood);
            mImgMood2.setBackgroundResource(MoodUtil.getDrawableMood(info.getMood()));
            MoodUtil.setAnimation(mImgMood2);
        }

        if(!TextUtils.isEmpty(info.getMessage())){
            mLinearMood2.setVisibility(View.GONE);
            mSecondary.setVisibility(View.VISIBLE);
            mSecondary.setText(info.getMessage());
            mSecondary.setTextSize(20);
        }else{
            mImgMood.setVisibility(View.GONE);
            mLinearMood2.setVisibility(View.VISIBLE);
            // INVISIBLE when no mood is set and GONE when one is, as chosen above.
            mSecondary.setVisibility(visibilityContent);
            mSecondary.setTextSize(10);
        }
        // Same photo loading as for incoming calls: keyPhoto is set only after a successful
        // decode.
        if (!TextUtils.isEmpty(info.getUidPhoto())) {
            keyPhoto = "";
            mImgContent.setVisibility(View.GONE);
            String key = info.getUidPhoto();
            CacheManager cache = CacheManager.getInstance();
            InputStream in = cache.getInputStream(key);
            if (in != null) {
                Bitmap bm = BitmapUtil.getInstance(mContext).getBitmapFromInputStream(in);
                if(bm != null) {
                    mImgContent.setVisibility(View.VISIBLE);
                    mImgContent.setImageBitmap(bm);
                    keyPhoto = info.getUidPhoto();
                }
            }
        } else {
            keyPhoto = "";
            mImgContent.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(info.getAddress())) {
            mTxtLocation.setVisibility(View.VISIBLE);
            mTxtLocation.setText(info.getAddress());
        } else{
            mTxtLocation.setVisibility(View.GONE);
        }
    }

    /**
     * true hides the status line and false shows it.
     */
    public void goneStatus(boolean value) {
        if (value)
            mTxtStatus.setVisibility(View.GONE);
        else mTxtStatus.setVisibility(View.VISIBLE);
    }

    public void setTextStatus(String text) {
        mTxtStatus.setText(text);
    }

    /**
     * Undoes the fade-out started by the clear button, so a panel reused after being dismissed is
     * visible again.
     */
    @SuppressLint("NewApi")
    public void resetView() {
        mParent.setAlpha(1.0f);
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_clear) {
            // Fades the panel to fully transparent over 300 ms. The listener attached to the same
            // animator then reports the end of the fade.
            mParent.animate().alpha(0.0f).setDuration(300).start();
            mParent.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // do nothing
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Hands control back to the owner once the panel has fully faded.
                    mCallback.run();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    // do nothing
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                    // do nothing
                }
            });
        }else if(v.getId() == R.id.img_content_view_call_info){
            // Opens the viewer only when a photo was actually decoded and shown.
            if(!TextUtils.isEmpty(keyPhoto)) {
                Intent intent = new Intent(mContext, ImageViewerActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because starting an activity from a
                // non-Activity context, such as a service, requires a new task.
                intent.putExtra("_EXTRA_KEY_PHOTO_VIEWER", keyPhoto).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        }
    }
}
