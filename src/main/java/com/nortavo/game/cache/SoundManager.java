/*
 * Plays game sound effects through one shared SoundPool of up to nine streams. The pool is built
 * when the instance is first requested, but clips load only after enable(), which records one
 * sample id per clip. Each play method then checks the sound setting in GamePreferences and plays
 * its clip once at 0.7 volume. release() frees the pool and drops the instance, so the next
 * getInstance() starts over with a new pool that needs enable() again.
 */
package com.nortavo.game.cache;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.nortavo.game.LudoApp;
import com.nortavo.queen.game.R;

public class SoundManager {
    private static SoundManager instance;
    private SoundPool soundPool;
    private final int invalidId = -1;
    /**
     * Sample ids stay 0 until enable() loads the clips.
     */
    private int warningSoundId;
    private int rollingDiceSoundId;
    private int playerWinsSoundId;
    private int killerMoveSoundId;
    private int turnChangeSoundId;
    private int loseSoundId;
    private int movingTokenSoundId;
    /**
     * Set right after the load requests are queued, not when loading finishes, since SoundPool
     * loads asynchronously.
     */
    private boolean loaded;
    /**
     * LoadCompleteListener notifies this for each finished sample when it is non-null.
     */
    private SoundLoadListener loadListener;
    private int coinDropSoundId;

    private SoundManager() {
        soundPool = createSoundPool();
    }

    public static SoundManager getInstance() {
        if (null != instance) {
            return instance;
        } else {
            instance = new SoundManager();
            return instance;
        }
    }

    public void enable() {
        loadSounds();
        loaded = true;
    }

    public boolean isEnabled() {
        return loaded;
    }

    private SoundPool createSoundPool() {
        // Returns the existing pool if one is already held.
        if (soundPool != null) {
            return soundPool;
        }
        // SDK 21 and later use the builder with game-usage audio attributes; older versions use
        // the stream-type constructor.
        if (Build.VERSION.SDK_INT > 20) {
            return createLollipopSoundPool();
        } else {
            return createLegacySoundPool();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private SoundPool createLollipopSoundPool() {
        return new SoundPool.Builder()
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes
                        .USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .setMaxStreams(9)
                .build();
    }

    private SoundPool createLegacySoundPool() {
        SoundPool pool = null;
        try {
            // Returns null if construction throws.
            pool = new SoundPool(9, AudioManager.STREAM_MUSIC, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pool;
    }

    private void loadSounds() {
        rollingDiceSoundId = soundPool.load(LudoApp.getAppContext(), R.raw.rollingdice, 1);
        playerWinsSoundId = soundPool.load(LudoApp.getAppContext(), R.raw.player_wins, 1);
        killerMoveSoundId = soundPool.load(LudoApp.getAppContext(), R.raw.killermove, 1);
        turnChangeSoundId = soundPool.load(LudoApp.getAppContext(), R.raw.t_change, 1);
        loseSoundId = soundPool.load(LudoApp.getAppContext(), R.raw.looss, 1);
        movingTokenSoundId = soundPool.load(LudoApp.getAppContext(), R.raw.moving_token,1);
        warningSoundId = soundPool.load(LudoApp.getAppContext(), R.raw.warning,1);
        coinDropSoundId = soundPool.load(LudoApp.getAppContext(), R.raw.coin_drop,1);
        soundPool.setOnLoadCompleteListener(new LoadCompleteListener());
    }

    private int playSound(int sampleId, int loop) {
        int streamId = 0;
        try {
            // Uses equal left and right volume 0.7, priority 1 and rate 1.0, and loop 0 plays
            // once. Exceptions are caught, and 0 is returned.
            streamId = soundPool.play(sampleId, 0.7f, 0.7f, 1, loop, 1.0f);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return streamId;
    }

    public void playRollingDice(Context context) {
        if (GamePreferences.getInstance().isSoundOn()) {
            playSound(rollingDiceSoundId, 0);
        }
    }

    public void playPlayerWins(Context context) {
        if (GamePreferences.getInstance().isSoundOn()) {
            playSound(playerWinsSoundId, 0);
        }
    }

    public void playKillerMove(Context context) {
        if (GamePreferences.getInstance().isSoundOn()) {
            playSound(killerMoveSoundId, 0);
        }
    }

    public void playCoinDrop(Context context) {
        // Unlike the other play methods, this one also needs a non-null context.
        if (context != null && GamePreferences.getInstance().isSoundOn()) {
            playSound(coinDropSoundId, 0);
        }
    }

    public void playTurnStart(Context context) {
        if (GamePreferences.getInstance().isSoundOn()) {
            playSound(turnChangeSoundId, 0);
        }
    }

    public void playLose(Context context) {
        if (GamePreferences.getInstance().isSoundOn()) {
            playSound(loseSoundId, 0);
        }
    }

    public void playMoveToken(Context context) {
        if (GamePreferences.getInstance().isSoundOn()) {
            playSound(movingTokenSoundId, 0);
        }
    }

    public void playWarning(Context context) {
        if (GamePreferences.getInstance().isSoundOn()) {
            playSound(warningSoundId, 0);
        }
    }

    private void releaseSoundPool() {
        try {
            // Exceptions, including one from a pool already set to null, are printed rather than
            // thrown.
            soundPool.release();
            soundPool = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void release() {
        releaseSoundPool();
        // Any reference kept to the old object now holds a null pool, so its play calls end in
        // playSound's catch.
        instance = null;
    }

    public interface SoundLoadListener {
        void onSoundsLoaded();
    }

    class LoadCompleteListener implements SoundPool.OnLoadCompleteListener {

        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            // Runs for each sample and ignores status, so the listener may run up to eight times,
            // including for failed loads.
            if (loadListener != null) {
                loadListener.onSoundsLoaded();
            }
        }
    }
}
