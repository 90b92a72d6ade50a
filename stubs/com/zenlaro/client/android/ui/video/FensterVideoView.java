/* Stand-in for the video player views (an unserved video library): only the members this app calls, written from its callers; playback is android.media.MediaPlayer. */
package com.zenlaro.client.android.ui.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

/** Plays a video into a TextureView. */
public class FensterVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    /** Told when playback starts or stops. */
    public interface OnPlayStateListener {
        void onPlayStateChanged(boolean playing);
    }

    private MediaPlayer player;
    private Uri uri;
    private int startSeconds;
    private boolean startWhenPrepared;
    private boolean prepared;
    private Surface surface;
    private SimpleMediaFensterPlayerController controller;
    private OnPlayStateListener playStateListener;
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnErrorListener errorListener;
    private int viewWidth;

    public FensterVideoView(Context context) {
        this(context, null);
    }

    public FensterVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setMediaController(SimpleMediaFensterPlayerController controller) {
        this.controller = controller;
        controller.setMediaPlayer(this);
    }

    public void setOnPlayStateListener(OnPlayStateListener listener) { playStateListener = listener; }
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) { preparedListener = listener; }
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) { errorListener = listener; }
    public void setViewWidth(int width) { viewWidth = width; }

    /** Opens the video; playback starts at startSeconds once start() is called. */
    public void setVideo(Uri uri, int startSeconds) {
        this.uri = uri;
        this.startSeconds = startSeconds;
        openVideo();
    }

    private void openVideo() {
        release();
        if (uri == null) return;
        prepared = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (startSeconds > 0) mp.seekTo(startSeconds * 1000);
                if (preparedListener != null) preparedListener.onPrepared(mp);
                if (startWhenPrepared) start();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                notifyState(false);
                return errorListener != null && errorListener.onError(mp, what, extra);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                notifyState(false);
            }
        });
        try {
            player.setDataSource(getContext(), uri);
            if (surface != null) player.setSurface(surface);
            player.prepareAsync();
        } catch (Exception e) {
            if (errorListener != null) errorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void notifyState(boolean playing) {
        if (playStateListener != null) playStateListener.onPlayStateChanged(playing);
    }

    public void start() {
        startWhenPrepared = true;
        if (player != null && prepared) {
            player.start();
            notifyState(true);
        }
    }

    public void pause() {
        startWhenPrepared = false;
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
            notifyState(false);
        }
    }

    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    public int getCurrentPosition() {
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    public void stopPlayback() {
        startWhenPrepared = false;
        if (player != null) {
            player.stop();
            notifyState(false);
        }
    }

    /** Lets the player go; setVideo opens it again. */
    public void suspend() {
        release();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (player != null) player.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (player != null) player.setSurface(null);
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
