/* Stand-in for the video player views (an unserved video library): only the members this app calls, written from its callers; playback is android.media.MediaPlayer. */
package com.zenlaro.client.android.ui.video;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import app.video.VisibilityListener;

/** A play/pause button over the video, shown on a tap and hidden again while playing. */
public class SimpleMediaFensterPlayerController extends FrameLayout implements FensterVideoView.OnPlayStateListener {
    private static final int HIDE_DELAY_MS = 3000;

    private FensterVideoView player;
    private VisibilityListener visibilityListener;
    private final Button playPause;
    private boolean shown;
    private final Runnable hider = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    public SimpleMediaFensterPlayerController(Context context) {
        this(context, null);
    }

    public SimpleMediaFensterPlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);
        playPause = new Button(context);
        playPause.setText("Play");
        playPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player == null) return;
                if (player.isPlaying()) player.pause(); else player.start();
            }
        });
        addView(playPause, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        playPause.setVisibility(GONE);
    }

    void setMediaPlayer(FensterVideoView player) { this.player = player; }
    public FensterVideoView getFensterPlayerObject() { return player; }
    public void setVisibilityListener(VisibilityListener listener) { visibilityListener = listener; }

    /** Colours of the screen's customization; the button takes the first colour it finds. */
    public void setCustomizationColors(Object colors) {
        if (colors instanceof Integer) playPause.setTextColor((Integer) colors);
        else if (colors instanceof int[] && ((int[]) colors).length > 0) playPause.setTextColor(((int[]) colors)[0]);
        else playPause.setTextColor(Color.WHITE);
    }

    public void resetControls() {
        removeCallbacks(hider);
        playPause.setText(player != null && player.isPlaying() ? "Pause" : "Play");
    }

    public void showControls() {
        playPause.setVisibility(VISIBLE);
        if (!shown && visibilityListener != null) visibilityListener.onVisibilityChanged(true);
        shown = true;
        removeCallbacks(hider);
        if (player != null && player.isPlaying()) postDelayed(hider, HIDE_DELAY_MS);
    }

    public void hideControls() {
        playPause.setVisibility(GONE);
        if (shown && visibilityListener != null) visibilityListener.onVisibilityChanged(false);
        shown = false;
    }

    @Override
    public void onPlayStateChanged(boolean playing) {
        playPause.setText(playing ? "Pause" : "Play");
        if (playing) postDelayed(hider, HIDE_DELAY_MS); else showControls();
    }
}
