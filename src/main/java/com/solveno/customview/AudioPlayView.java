/*
 * Turns an image button into a play/pause toggle for one audio source, given as a path or URI
 * string. Each finger lift calls playAudioFile or stopAudioFile depending on IS_PLAYING, and swaps
 * the icon to match. IS_PLAY_COMPLETE decides whether playing builds a new MediaPlayer or resumes
 * the paused one. It is cleared once a new player starts, and set again by onCompletion, which
 * also resets the button. setPlaySource must be called before the first tap, or taps do nothing.
 */
package com.solveno.customview;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.solveno.addabaji.R;
import com.solveno.util.Log;

import java.io.IOException;

public class AudioPlayView extends ImageButton implements MediaPlayer.OnCompletionListener{
    private String TAG="__Log";
    /**
     * True from a tap that starts playback until a tap or completion stops it; onTouchEvent reads
     * it to choose the next action.
     */
    private boolean IS_PLAYING=false;
    private String playSource=null;
    private int playDrawable=-1;
    private int pauseDrawable=-1;

    public MediaPlayer mediaplayer = null;
    /**
     * True when no track is in progress, so the next play must create and prepare a new
     * MediaPlayer; false while a started track can be resumed with start().
     */
    public boolean IS_PLAY_COMPLETE=true;

    public AudioPlayView(Context context) {
        super(context);
        init();
    }

    public AudioPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AudioPlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setPlaySource(String playSource){
        Log.d(TAG,"setPlaySource : "+playSource);
        this.playSource=playSource;
    }

    public void setPlayPauseDrawables(int playDrawable, int pauseDrawable){
        this.playDrawable=playDrawable;
        this.pauseDrawable=pauseDrawable;
        setImageResource(this.playDrawable);
    }

    private void init(){
        playDrawable=R.drawable.ic_play_arrow_red_36dp;
        pauseDrawable=R.drawable.ic_pause_black_36dp;
        setImageResource(playDrawable);
    }
    private void playAudioFile() {
        Log.d(TAG,"playAudioFile : "+playSource);
        // A null or blank source ignores the tap: the icon stays on play and IS_PLAYING stays
        // false.
        if(playSource==null || playSource.trim().equals("")){
        }else{
            setImageResource(pauseDrawable);
            IS_PLAYING=true;
            if(IS_PLAY_COMPLETE) {
                try {
                    // The previous player is released before it is replaced, so only one
                    // MediaPlayer is held at a time.
                    if(mediaplayer!=null){
                        mediaplayer.release();
                    }
                    mediaplayer = new MediaPlayer();
                    mediaplayer.setOnCompletionListener(this);
                    mediaplayer.setDataSource(playSource);
                    // prepare() is synchronous and blocks until the source is ready. If it throws,
                    // IS_PLAY_COMPLETE stays true, so the next tap retries with a fresh player.
                    mediaplayer.prepare();
                    IS_PLAY_COMPLETE=false;
                    mediaplayer.start();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    setImageResource(playDrawable);
                    IS_PLAYING=false;
                } catch (IOException e) {
                    e.printStackTrace();
                    setImageResource(playDrawable);
                    IS_PLAYING=false;
                }
            }else{
                // Resumes the player paused by stopAudioFile at the position where it stopped.
                mediaplayer.start();
            }

        }

    }

    private void stopAudioFile() {
        setImageResource(playDrawable);
        IS_PLAYING=false;
        // After completion the player is stopped, which needs a new prepare, so the next play
        // rebuilds it. Mid-track it is only paused, so start() can resume.
        if(IS_PLAY_COMPLETE){
            mediaplayer.stop();
        }else{
            mediaplayer.pause();
        }

    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Log.d(TAG,"onTouchEvent enter");
        // Only ACTION_UP toggles, so one tap gives one toggle. Returning true without calling
        // super.onTouchEvent consumes every event, so the button's normal click handling does not
        // run.
        if(ev.getAction()==MotionEvent.ACTION_UP){
            if(IS_PLAYING){
                stopAudioFile();
            }else{
                playAudioFile();
            }
        }
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Set before stopAudioFile so that it stops rather than pauses, and the next tap creates a
        // new player.
        IS_PLAY_COMPLETE=true;
        stopAudioFile();
    }
}
