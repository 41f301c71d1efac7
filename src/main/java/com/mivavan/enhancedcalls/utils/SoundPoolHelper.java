/*
 * Wraps a SoundPool so a sample plays only after the pool reports it loaded, at a volume matching
 * the device's current music-stream level. The load listener fills a set of sample ids, and play
 * checks that set before starting playback.
 */
package com.mivavan.enhancedcalls.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashSet;
import java.util.Set;

public class SoundPoolHelper extends SoundPool {

	private Context mContext;
	
	/**
	 * Filled by the load listener whatever its status value; ids are never removed.
	 */
	private Set<Integer> mLoaded;
	
	public SoundPoolHelper(int maxStreams, Context context) {
		this(maxStreams, AudioManager.STREAM_MUSIC, 0, context);
	}

	public SoundPoolHelper(int maxStreams, int streamType, int srcQuality, Context context) {
		super(maxStreams, streamType, srcQuality);
		mContext = context;
		mLoaded = new HashSet<Integer>();
		setOnLoadCompleteListener(new OnLoadCompleteListener() {
			
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				mLoaded.add(sampleId);
				
			}
		});
	}
	
	public void play(int soundID) {
		AudioManager audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		
		float actualVolume = (float) audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = (float) audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Scales the music level to 0..1 for both channels, e.g. level 5 of max 15 gives about
		// 0.33.
		float volume = actualVolume / maxVolume;

		// only sounds that finished loading can be played
		if( mLoaded.contains(soundID))
			play(soundID, volume, volume, 1, 0, 1f);
	}
	
	
}
