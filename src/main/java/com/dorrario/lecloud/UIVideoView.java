/*
 * Wraps an SDK VodVideoView in a layout with play/pause and full-screen buttons, time labels and a
 * seek bar. It reports player status and orientation changes to JavaScript as device events. The
 * class extends VodVideoView but builds an inner VodVideoView, and each overridden method (start,
 * pause, resume, destroy, seek, isPlaying, data source) delegates to that inner player. UIHandler
 * polls the position every 500 ms and retries a pending seek; screenHandler turns back presses
 * into leaving full screen. The refresh loop is stopped and restarted around pause, start, resume
 * and seek-bar drags.
 */
package com.dorrario.lecloud;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorrario.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lecloud.sdk.videoview.VideoViewListener;
import com.lecloud.sdk.videoview.vod.VodVideoView;

import java.util.LinkedHashMap;

public class UIVideoView extends VodVideoView {
    /**
     * The inner player that actually plays. Every control and every overridden method acts on this
     * player, not on the outer view.
     */
    private VodVideoView videoView;
    private RelativeLayout containerLayout;
    private ImageView pauseBtn;
    private TextView currentTime;
    private TextView totalTime;
    private SeekBar progressSeekBar;
    private ImageView fullScreenBtn;
    private Boolean isFullScreen = false;
    private ReactContext rctContext;
    private String uid;
    private String vid;
    /**
     * Target for the next UPDATE_POSITION seek, set through setPlayerPosition.
     */
    private int playPosition;
    /**
     * Counts UPDATE_POSITION retries while the player is not playing. It is reset to 0 only when
     * the retry limit is hit.
     */
    private int checkPositionCount = 0;
    public static final String TAG = "UIVideoView";
    /**
     * Message codes: UPDATE_UI, UPDATE_POSITION and CHECK_PLAYER_EVENT go to UIHandler, and
     * ON_BACK_PRESS goes to screenHandler.
     */
    protected static final int UPDATE_UI = 1;
    protected static final int UPDATE_POSITION = 2;
    protected static final int ON_BACK_PRESS = 3;
    protected static final int CHECK_PLAYER_EVENT = 4;

    /**
     * 准备就绪
     */
    private boolean isPlayerPrepare = false;
    int checkCount = 0;

    protected Handler UIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_UI:
                    long currentPosition = videoView.getCurrentPosition();
                    long duration = videoView.getDuration();
                    updateTextViewWithTimeFormat(currentTime, currentPosition);
                    updateTextViewWithTimeFormat(totalTime, duration);
                    // The maximum is reset on every tick from the duration, cast to int, so the
                    // bar follows the duration as the player reports it.
                    progressSeekBar.setMax((int) duration);
                    progressSeekBar.setProgress((int) currentPosition);
                    // The message reposts itself every 500 ms, forming a refresh loop that runs
                    // until UPDATE_UI messages are removed.
                    UIHandler.sendEmptyMessageDelayed(UPDATE_UI, 500);
                    break;
                case UPDATE_POSITION:
                    // A seek is issued only once the player is playing. Until then the message
                    // retries every 500 ms up to 40 times, about 20 seconds, and then gives up.
                    if (videoView.isPlaying()) {
                        progressSeekBar.setProgress(playPosition);
                        videoView.seekTo(playPosition);
                        UIHandler.removeMessages(UPDATE_POSITION);
                    } else {
                        checkPositionCount++;
                        if (checkPositionCount > 40) {
                            UIHandler.removeMessages(UPDATE_POSITION);
                            checkPositionCount = 0;
                        } else {
                            UIHandler.sendEmptyMessageDelayed(UPDATE_POSITION, 500);
                        }
                    }
                    break;
                // Falls through to default. It only logs and is not reposted.
                case CHECK_PLAYER_EVENT:
                    Log.e(TAG, "handleMessage() called with: isPlayerPrepare = [" + isPlayerPrepare + "]" + "checkCount:" + checkCount);
                default:
                    break;
            }
        }
    };

    private VideoViewListener videoViewListener = new VideoViewListener() {

        @Override
        public void onStateResult(int event, Bundle bundle) {
            // Every state event is passed to all three handlers in this order.
            handleVideoInfoEvent(event, bundle);
            handlePlayerEvent(event, bundle);
            handleLiveEvent(event, bundle);
        }

        @Override
        public String onGetVideoRateList(LinkedHashMap<String, String> map) {
            WritableMap params = Arguments.createMap();
            return "";
        }
    };

    public Handler screenHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // After leaving full screen, pending back presses are removed, so a burst of them
            // produces one change.
            if (msg.what == ON_BACK_PRESS) {
                backToPortrait();
                screenHandler.removeMessages(ON_BACK_PRESS);
            }
        }
    };

    public UIVideoView(Context context, ReactContext rctContext)  {
        super(context);
        this.context = context;
        this.rctContext = rctContext;
        // initUIControls must run first: setPlayerEvent attaches listeners to the views it finds.
        // UPDATE_UI starts polling at once, before any data source is set.
        initUIControls(context);
        setPlayerEvent();
        UIHandler.sendEmptyMessage(UPDATE_UI);
    }

    private void initUIControls(Context context){

        // The outer layout and the video are both sized to the full display size read at this
        // moment, in pixels.
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        final RelativeLayout v = (RelativeLayout) LayoutInflater.from(this.getContext()).inflate(R.layout.activity_video, null);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size.x, size.y);
        v.setLayoutParams(layoutParams);
        LinearLayout controlBarView = (LinearLayout) LayoutInflater.from(this.getContext()).inflate(R.layout.control_bar, null);

        RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(size.x, size.y);
        videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        pauseBtn = controlBarView.findViewById(R.id.pause_btn);
        fullScreenBtn = controlBarView.findViewById(R.id.zoomin);
        currentTime = controlBarView.findViewById(R.id.current_time);
        totalTime = controlBarView.findViewById(R.id.total_time);
        progressSeekBar = controlBarView.findViewById(R.id.seek_bar);
        containerLayout = v;

        videoView = new VodVideoView(context);
        videoView.setVideoViewListener(videoViewListener);
        v.addView(videoView, videoLayoutParams);
        // The control bar is 50 pixels high and pinned to the bottom. It is added after the video,
        // so it is drawn over it.
        RelativeLayout.LayoutParams controlBarLayoutParams = new RelativeLayout.LayoutParams(size.x, 50);
        controlBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        v.addView(controlBarView, controlBarLayoutParams);

        addView(v);
    }

    private void setPlayerEvent() {
        pauseBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chooses by the inner player's current state. It swaps the icon to show the next
                // action and stops or restarts the refresh loop to match.
                if (videoView.isPlaying()) {
                    pauseBtn.setImageResource(R.drawable.app_assets_play);
                    videoView.onPause();
                    UIHandler.removeMessages(UPDATE_UI);
                } else {
                    pauseBtn.setImageResource(R.drawable.app_assets_pause);
                    videoView.onStart();
                    UIHandler.sendEmptyMessage(UPDATE_UI);
                }
            }
        });

        fullScreenBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = UIVideoView.this.getContext();
                // Orientation is requested only when the view's context is an activity. Otherwise
                // the click does nothing, and the full-screen flag does not flip either.
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (UIVideoView.this.isFullScreen) {
                        UIVideoView.this.isFullScreen = false;
                        // JavaScript receives an orientation event with the target orientation and
                        // a progress value. Leaving full screen sends the seek bar's value;
                        // entering it sends the player's current position.
                        WritableMap params = Arguments.createMap();
                        params.putString("orientation", "PORTRAIT");
                        params.putInt("progress", progressSeekBar.getProgress());
                        sendNativeEvent(rctContext, "orientation", params);
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        UIVideoView.this.isFullScreen = true;
                        WritableMap params = Arguments.createMap();
                        params.putString("orientation", "LANDSCAPE");
                        params.putInt("progress", (int) videoView.getCurrentPosition());
                        sendNativeEvent(rctContext, "orientation", params);
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }
            }
        });

        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for both polling updates and drags, so the current-time label follows the
                // thumb while dragging.
                updateTextViewWithTimeFormat(currentTime, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops polling so the refresh does not move the thumb back during a drag.
                UIHandler.removeMessages(UPDATE_UI);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = progressSeekBar.getProgress();
                // Seeks once on release, then restarts the refresh loop.
                videoView.seekTo(progress);
                UIHandler.sendEmptyMessage(UPDATE_UI);
            }
        });
    }



    private void updateTextViewWithTimeFormat(TextView textView, long timeMs) {

        // The cast applies to timeMs before the divisions. For example, 3,725,000 ms gives 3725 s,
        // so hh = 1, mm = 125 / 60 = 2 and ss = 5, shown as 01:02:05.
        int hh = (int) timeMs / 1000 / 3600;
        int mm = (int) timeMs / 1000 % 3600 / 60;
        int ss = (int) timeMs / 1000 % 60;
        textView.setText(String.format("%02d:%02d:%02d", hh, mm, ss));
    }

    private void setVideoViewScale(int width, int height) {
        ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        videoView.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams containerLayoutParams = containerLayout.getLayoutParams();
        containerLayoutParams.width = width;
        containerLayoutParams.height = height;
        containerLayout.setLayoutParams(containerLayoutParams);
    }


    @Override
    public void onPause() {
        // Removing UPDATE_POSITION also drops a pending seek that was still waiting for playback.
        UIHandler.removeMessages(UPDATE_UI);
        UIHandler.removeMessages(UPDATE_POSITION);
        videoView.onPause();
    }


    @Override
    public void onStart() {
        videoView.onStart();
        // onPause stopped the refresh; it restarts here, once.
        UIHandler.removeMessages(UPDATE_UI);
        UIHandler.sendEmptyMessage(UPDATE_UI);
    }

    @Override
    public void onResume() {
        videoView.onResume();
        // Removing first means resuming leaves a single refresh loop.
        UIHandler.removeMessages(UPDATE_UI);
        UIHandler.sendEmptyMessage(UPDATE_UI);
    }

    @Override
    public void onDestroy() {
        // Both loops stop before the inner player is destroyed, so no refresh or seek tick reaches
        // it afterwards.
        UIHandler.removeMessages(UPDATE_UI);
        UIHandler.removeMessages(UPDATE_POSITION);
        videoView.onDestroy();
    }

    private void handlePlayerEvent(int state, Bundle bundle) {
        WritableMap params = Arguments.createMap();
        Log.e(TAG, "handlePlayerEvent() called with: state = [" + state + "], bundle = [" + bundle + "]");
        switch (state) {
            // For 208, logged as prepared, the flag is set and the pending check message is
            // dropped. JavaScript then gets playerStatus PREPARED and playback starts.
            case 208:
                Log.e("L/PLAY_PREPARED", "播放器准备完成");
                isPlayerPrepare = true;
                UIHandler.removeMessages(CHECK_PLAYER_EVENT);
                if (videoView != null) {
                    params.putString("playerStatus", "PREPARED");
                    sendNativeEvent(rctContext, "playerStatus", params);
                    videoView.onStart();
                }
                break;

            case 205:
                Log.e("L/PLAY_ERROR", "播放错误");
                break;
            // For 6000, the prepared flag is cleared, one check message is posted and NOTPREPARED
            // is reported to JavaScript.
            case 6000:
                isPlayerPrepare = false;
                UIHandler.sendEmptyMessage(CHECK_PLAYER_EVENT);
                params.putString("playerStatus", "NOTPREPARED");
                sendNativeEvent(rctContext, "playerStatus", params);
                break;
            case 209:
                Log.e("L/PLAY_SEEK_COMPLETE", "播放器进度定位完成");
                break;
            default:
                break;
        }
    }

    private void handleVideoInfoEvent(int state, Bundle bundle) {

    }

    private void handleLiveEvent(int state, Bundle bundle) {

    }

    @Override
    public void setDataSource(Bundle bundle) {
        // Forwarded to the inner player; this is the call RCTLePlayerView's prop setup reaches.
        videoView.setDataSource(bundle);
    }

    private void sendNativeEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    public void setUUid(String uid) {
        this.uid = uid;
    }

    public void setVUid(String vid) {
        this.vid = vid;
    }

    public String getUUid() {
        return this.uid;
    }

    public String getVUid() {
        return this.vid;
    }

    /**
     * Only stores the flag. The flag decides which way the full-screen button and backToPortrait
     * go, but setting it does not change orientation.
     */
    public void setIsFullScreen(Boolean isFullScreen) {
        this.isFullScreen = isFullScreen;
    }

    @Override
    public void seekTo(long position) {
        videoView.seekTo(position);
    }

    @Override
    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    /**
     * Takes effect only when an UPDATE_POSITION message is processed.
     */
    public void setPlayerPosition(int position) {
        this.playPosition = position;
    }

    public void backToPortrait() {
        // Leaves full screen through the button; in portrait it does nothing.
        if (isFullScreen) {
            fullScreenBtn.performClick();
        }
    }
}
