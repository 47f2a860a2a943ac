/*
 * All state is static. initSounds must run first to create the pool, which plays up to four
 * streams at once, and the index map; loadSounds then registers the click as index 1, and
 * playSound looks the index up. getInstance returns an object with no state of its own.
 */
package com.myapp.tongyao.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.myapp.tongyao.R;

import java.util.HashMap;

/**
 * The app's button sounds, held in one SoundPool. Sound 1 is the click.
 */
public class SoundManager {

    private static SoundManager instance;
    private static SoundPool soundPool;
    private static HashMap<Integer, Integer> soundPoolMap;
    private static Context context;

    private SoundManager() {
    }

    public static synchronized SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    public static void initSounds(Context theContext) {
        // The application context is kept, so the static field holds no activity.
        context = theContext.getApplicationContext();
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        soundPoolMap = new HashMap<Integer, Integer>();
    }

    public static void loadSounds() {
        soundPoolMap.put(1, soundPool.load(context, R.raw.bg_button_click_3, 1));
    }

    /**
     * @param index the sound, 1 for the click
     * @param speed the playback rate, 1 for normal
     */
    public static void playSound(int index, float speed) {
        // An index that was never loaded gets null from the map, and unboxing that null throws
        // NullPointerException.
        soundPool.play(soundPoolMap.get(index), 1, 1, 1, 0, speed);
    }
}
