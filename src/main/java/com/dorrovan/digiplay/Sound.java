/*
 * Plays short sound effects through one shared SoundPool and a single background music track
 * through a MediaPlayer, all held in static state. load returns its own id at once and decodes the
 * asset on GameActivity's thread pool, so play looks that id up in soundIdMap and stays silent
 * until the decode has stored a pool id. onPause and onResume set the shared paused flag that play
 * and playMusic check, and pause or resume both the pool and the music player.
 */
package com.dorrovan.digiplay;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;

public class Sound {
    static SoundPool pool;
    static float musicVolume;
    static boolean paused = false;
    /**
     * Ids start at 0 and grow by one; they are read and advanced only while holding the soundIdMap
     * lock.
     */
    static int soundIdGen = 0;
    /**
     * Maps ids from load to SoundPool ids: -99 while loading, -1 if neither file could be loaded.
     */
    static final HashMap<Integer, Integer> soundIdMap = new HashMap<>();

    static void init() {
        if (pool == null) {
            // Up to 16 sounds can play at once.
            pool = new SoundPool(16, AudioManager.STREAM_MUSIC, 100);
            GameActivity.I.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            musicVolume = 1.0f;
        }
    }

    /**
     * Any exception, such as a missing asset, yields -1, which load uses to try the next
     * extension.
     */
    static int tryLoadSound(final String path) {
        try {
            final AssetFileDescriptor assetFileDescriptor = GameActivity.getAssetFileDescriptor(path);
            int soundPoolId = pool.load(assetFileDescriptor, 1);
            assetFileDescriptor.close();
            return soundPoolId;
        } catch (Exception e) {
        }
        return -1;
    }

    static int load(final String path) {
        init();
        int tmpId;

        // -99 marks a sound that is still loading
        synchronized (soundIdMap) {
            tmpId = soundIdGen;
            soundIdGen++;
            soundIdMap.put(tmpId, -99);
        }

        final int givenId = tmpId;
        GameActivity.threadPool.execute(new Runnable() {
            public void run() {
                // The path has no extension: "sfx/hit" tries "sfx/hit.mp3", then "sfx/hit.wav".
                int soundPoolId = tryLoadSound(path + ".mp3");
                if (soundPoolId == -1) soundPoolId = tryLoadSound(path + ".wav");
                synchronized (soundIdMap) {
                    soundIdMap.put(givenId, soundPoolId);
                }
            }
        });

        return givenId;
    }

    /**
     * Unknown ids also map to -1.
     */
    static int getSoundPoolId(int id) {
        int poolId = -1;
        synchronized (soundIdMap) {
            Integer i = soundIdMap.get(id);
            if (i == null) poolId = -1;
            else poolId = i;
        }

        return poolId;
    }

    static int play(int id) {
        if (id == -1 || paused) return -1;
        int soundPoolId = getSoundPoolId(id);
        // Rejects both -99 and -1, so playing right after load is silent until the background load
        // has finished.
        if (soundPoolId < 0) return -1;
        init();
        // Full left and right volume, priority 1, no loop, normal rate; the returned stream id is
        // what stop expects.
        return pool.play(soundPoolId, 1, 1, 1, 0, 1.0f);
    }

    /**
     * Takes the stream id returned by play, not the id from load.
     */
    static void stop(int id) {
        init();
        try {
            pool.stop(id);
        } catch (Exception e) {
        }
    }

    static void onPause(){
        paused = true;
        if(pool!=null){
            pool.autoPause();
        }

        try{
            if(mediaPlayer!=null){
                mediaPlayer.pause();
            }
        }catch(Exception e){}
    }

    static void onResume(){
        paused = false;
        if(pool!=null){
            pool.autoResume();
        }

        try{
            if(mediaPlayer!=null){
                mediaPlayer.start();
            }
        }catch(Exception e){}
    }

     static void stopMusic(){
        try{
            if(mediaPlayer!=null){
                // Before stop: a stopped player can't seek.
                mediaPlayer.seekTo(0);
                if(mediaPlayer.isPlaying()){
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        mediaPlayer = null;
    }

    static MediaPlayer mediaPlayer;

    static void playMusic(final String path, final boolean loop){
        // Only one track plays at a time; starting a new one releases the old player first.
        stopMusic();
        AssetFileDescriptor afd = null;
        try{
            System.out.println("play: "+path);
            afd = GameActivity.getAssetFileDescriptor(path);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.prepare();
            mediaPlayer.setVolume(musicVolume, musicVolume);
            mediaPlayer.setLooping(loop);

            // While paused the prepared track stays stopped, and onResume's start begins it.
            if(!paused){
                mediaPlayer.start();
            }
        }catch(Exception e){
            e.printStackTrace();
            // A track that can't be set up is released with its descriptor.
            try{ if(afd!=null) afd.close(); }catch(Exception ce){}
            if(mediaPlayer!=null) mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    static void setMusicVolume(double v){
        // Kept so the next playMusic applies it as well as the current track.
        musicVolume = (float)v;
        if(mediaPlayer!=null){
            mediaPlayer.setVolume(musicVolume, musicVolume);
        }
    }
}
