/*
 * Maps a stored mood id to the drawable resource that represents it, and starts an image view's
 * frame animation when its background is one. getDrawableMood checks the id against the CONST mood
 * constants in a fixed order. setAnimation is independent of it and acts on whatever background
 * the view already has.
 */
package com.mivavan.enhancedcalls.utils;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.mirivex.R;

public class MoodUtil {

    public static void setEmoji() {

    }

	/**
	 * Checks run top to bottom and the first match wins; an id matching no constant falls back to
	 * the love-it animation, the same result as MOOD_I_LOVE_IT_SO_MUCH.
	 */
	public static int getDrawableMood(int moodId) {
		int emoticonRes = R.drawable.emoticon_love_it_animation;
		if (moodId == CONST.MOOD_I_LOVE_IT_SO_MUCH) {
			emoticonRes = R.drawable.emoticon_love_it_animation;
		}else if (moodId == CONST.MOOD_I_HAVE_AN_IDEA) {
			emoticonRes = R.drawable.emoticon_have_idea_animation;
		}else if (moodId == CONST.MOOD_LOL) {
			emoticonRes = R.drawable.emoticon_lol_animation;
		}else if (moodId == CONST.MOOD_I_AM_NOT_HAPPY) {
			emoticonRes = R.drawable.emoticon_not_happy_animation;
		}else if (moodId == CONST.MOOD_I_WAS_WONDERING) {
			emoticonRes = R.drawable.emoticon_was_wondering_animation;
		}else if (moodId == CONST.MOOD_I_AM_SURPRISED) {
			emoticonRes = R.drawable.emoticon_surprised_animation;
		}else if (moodId == CONST.MOOD_I_AM_HURRY) {
			emoticonRes = R.drawable.emoticon_hurry_animation;
		}else if (moodId == CONST.MOOD_TROLL) {
			emoticonRes = R.drawable.emoticon_troll_animation;
		}else if (moodId == CONST.MOOD_I_AM_SICK) {
			emoticonRes = R.drawable.emoticon_sick_animation;
		}else if (moodId == CONST.MOOD_I_AM_SCARED) {
			emoticonRes = R.drawable.emoticon_scared_animation;
		}else if (moodId == CONST.MOOD_I_HAVE_A_GOOD_NEW) {
			emoticonRes = R.drawable.emoticon_good_new_animation;
		}else if(moodId == CONST.MOOD_I_HAVE_A_BAD_NEW){
			emoticonRes = R.drawable.emoticon_bad_new_animation;
		}else if(moodId == CONST.MOOD_SPECIAL_INFO){
			emoticonRes = R.drawable.ic_mood_info;		
		}else if(moodId == CONST.MOOD_SPECIAL_HELP){
			emoticonRes = R.drawable.ic_mood_help;
		}else if(moodId == CONST.MOOD_CONTACT_HIGH_CALL){
			emoticonRes = R.drawable.ic_high_priority;
		}else if(moodId == CONST.MOOD_SPECIAL_DANGER){
			emoticonRes = R.drawable.ic_mood_danger;
		}else if(moodId == CONST.MOOD_SPECIAL_AGENDA){
			emoticonRes = R.drawable.ic_mood_agenda;
		}else if(moodId == CONST.MOOD_SPECIAL_LOCK){
			emoticonRes = R.drawable.ic_mood_lock;
		}

		return emoticonRes;
	}

	/**
	 * start animation
	 * @param img : image view
	 */
	public static void setAnimation(ImageView img){
		// Reads the background rather than the image source, so the animation has to be set as the
		// background; a null or non-animated background is left untouched.
		Drawable animation = img.getBackground();
		if (animation instanceof AnimationDrawable) {
			((AnimationDrawable)animation).start();
		}	
	}
}
