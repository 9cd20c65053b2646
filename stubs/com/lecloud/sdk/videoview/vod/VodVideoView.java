/*
 * Stand-in for the LeCloud SDK's on-demand player, which no registry serves: only the members this
 * module calls. It plays no video. A data source is reported to the listener on the main looper as
 * 6000 (taken, not prepared yet) and then 208 (prepared); once it has a source, the position runs
 * with the clock while playing, up to CLIP_LENGTH.
 */
package com.lecloud.sdk.videoview.vod;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.RelativeLayout;

import com.lecloud.sdk.videoview.VideoViewListener;

public class VodVideoView extends RelativeLayout {
    /** Length in milliseconds of the clip this stand-in pretends to play. */
    public static final long CLIP_LENGTH = 600000;

    protected Context context;
    private VideoViewListener listener;
    private Bundle source;
    private long position;
    /** Clock time at which playback last started or sought, -1 while stopped. */
    private long playingSince = -1;
    private boolean playOnResume;

    public VodVideoView(Context context) {
        super(context);
        this.context = context;
    }

    public void setVideoViewListener(VideoViewListener listener) {
        this.listener = listener;
    }

    public void setDataSource(final Bundle bundle) {
        stop();
        source = bundle;
        position = 0;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStateResult(6000, bundle);
                    listener.onStateResult(208, bundle);
                }
            }
        });
    }

    public void onStart() {
        if (source != null && playingSince < 0) {
            playingSince = SystemClock.uptimeMillis();
        }
    }

    public void onPause() {
        playOnResume = isPlaying();
        stop();
    }

    public void onResume() {
        if (playOnResume) {
            onStart();
        }
    }

    public void onDestroy() {
        stop();
        source = null;
    }

    public boolean isPlaying() {
        return playingSince >= 0 && getCurrentPosition() < CLIP_LENGTH;
    }

    public void seekTo(long position) {
        this.position = Math.max(0, Math.min(position, CLIP_LENGTH));
        if (playingSince >= 0) {
            playingSince = SystemClock.uptimeMillis();
        }
    }

    public long getCurrentPosition() {
        if (playingSince < 0) {
            return position;
        }
        return Math.min(CLIP_LENGTH, position + SystemClock.uptimeMillis() - playingSince);
    }

    public long getDuration() {
        return source == null ? 0 : CLIP_LENGTH;
    }

    private void stop() {
        position = getCurrentPosition();
        playingSince = -1;
    }
}
