/*
 * Reads and adjusts the ring stream volume and the ringer mode through the system AudioManager.
 * setProfileWhenHighPrioriy first hands the current ringer mode and ring volume to Config, then
 * switches the ringer to normal and raises the ring volume to at least half its maximum. The
 * Config values therefore hold the settings as they were before the change. Each helper fetches
 * AudioManager anew, so the class keeps no state of its own.
 */
package com.mivavan.enhancedcalls.utils;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.mivavan.enhancedcalls.Config;

public class AudioUtil {

    public static int getValueProfileSound(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int profile = am.getRingerMode();
        return profile;
    }

    public static void setProfileWhenHighPrioriy(Context context){
        // Mode and volume are recorded before either is changed; reversing this order would save
        // the boosted values instead of the originals.
        int profilePhone = getValueProfileSound(context);
        Config.setModeProfileDevice(context, profilePhone);
        int volume = getVolumeValue(context);
        Config.setVolumePercent(context, volume);

        if(profilePhone != AudioManager.RINGER_MODE_NORMAL) {
            Log.e("ChangeSound", profilePhone + "");
            setRingerMode(context, AudioManager.RINGER_MODE_NORMAL);
        }

        // Integer division sets the floor: with a maximum of 7 the floor is 3, so a volume of 2
        // becomes 3 while 3 or more is left alone.
        int max = getVolumeMax(context);
        if(volume < max/2){
			volume = max/2;
            Log.e("ChangeVolume", volume+"");
			setVolumeValue(context, volume);
		}
    }

    public static void setRingerMode(Context context, int value){
        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        am.setRingerMode(value);
    }

    public static int getVolumeValue(Context context){
        AudioManager am =(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int valueNow = am.getStreamVolume(AudioManager.STREAM_RING);
        return valueNow;
    }

    public static int getVolumeMax(Context context){
        AudioManager am =(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_RING);
        return max;
    }

	public static void setVolumeValue(Context context, int value){
        AudioManager am =(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// Flags 0 means the change is applied without showing the volume UI or playing a sound.
		am.setStreamVolume(AudioManager.STREAM_RING, value, 0);
	}
}
