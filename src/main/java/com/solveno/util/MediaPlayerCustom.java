/*
 * Wraps one MediaPlayer to play a single audio path again and again, notifying a listener when
 * playback ends. IS_PLAY_COMPLETE tells playAudio whether the player must be reset and prepared
 * again before start. setDataSource stores the path and prepares synchronously. onCompletion and
 * stopAudio set the flag again so the next playAudio rebuilds the player state.
 */
package com.solveno.util;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

public class MediaPlayerCustom implements
        MediaPlayer.OnCompletionListener{
    private String TAG = "__LOG:";

    public MediaPlayer mediaplayer = null;
    /**
     * True while the player is not ready to start: at first, after completion, and after stop. It
     * becomes false only after prepare succeeds.
     */
    public boolean IS_PLAY_COMPLETE = true;
    private String dataSource = "";
    private Context context;
    private OnMediaPlayerCustomInteractionListener mlistener = null;

    public MediaPlayerCustom(OnMediaPlayerCustomInteractionListener listener){
        mediaplayer = new MediaPlayer();
        mediaplayer.setOnCompletionListener(this);
        mlistener = listener;
    }


    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onCompletion enter");
        IS_PLAY_COMPLETE = true;
        if(mlistener!=null){
            Log.d(TAG, "onCompletion");
            mlistener.audioPlayComplete();
        }


    }

    /**
     * The player must be idle when this runs; playAudio calls reset first for that reason. If
     * prepare throws, the flag keeps its previous value and playAudio does not start.
     */
    public void setDataSource(String audioPath) {
        dataSource = audioPath;
        Log.d(TAG, "Mediaplayer Start : " + audioPath);

        try {
            mediaplayer.setDataSource(audioPath);
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        try {
            mediaplayer.prepare();
            IS_PLAY_COMPLETE = false;
            Log.d(TAG, "Media Player Prepared");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void playAudio(){
        Log.d(TAG, "playAudio");
        if (!dataSource.equals("")) {
            // In play, pause, play, the flag is still false, so the second start resumes from the
            // paused position. After the track ends or stopAudio runs, reset and a new prepare
            // make playback restart from the beginning.
            if(IS_PLAY_COMPLETE) {
                mediaplayer.reset();
                setDataSource(dataSource);
            }
            if (mediaplayer != null && !IS_PLAY_COMPLETE){
                mediaplayer.start();
                IS_PLAY_COMPLETE = false;
            }
        }
    }

    public void pauseAudio(){

        if(mediaplayer != null){
            mediaplayer.pause();

        }
    }

    public void stopAudio(){

        if(mediaplayer != null){
            mediaplayer.stop();
            // A stopped MediaPlayer needs prepare before it can start again, which the flag forces
            // on the next playAudio.
            IS_PLAY_COMPLETE = true;
        }
    }


    public interface OnMediaPlayerCustomInteractionListener {

        void audioPlayComplete();
    }
}
