/*
 * Serves the React view manager for the player. createViewInstance builds a UIVideoView and keeps
 * it, with the current activity and the props, in this manager. The uu, vu, width and height props
 * are collected until all four are present; after that, each further change resizes the view and
 * passes it a new data source bundle. The isFullScreen prop switches the window fullscreen flag
 * and the requested orientation, and host lifecycle events are forwarded to the view.
 * LePlayerToolbar reads the view and rate label and resets state through the static singleton
 * returned by getLePlayerViewManager.
 */
package com.dorrario.lecloud;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

class RCTLePlayerView extends SimpleViewManager<UIVideoView> implements LifecycleEventListener {

    private static final String REACT_CLASS = "RCTAndroidLePlayerView";

    private final static String TAG = "RCTLePlayerView";
    private ReactContext reactContext;
    private static RCTLePlayerView singletonInstance;
    private Activity currentActivity;
    /**
     * Only the most recently created view is kept, since each createViewInstance call overwrites
     * it. The lifecycle callbacks act on this view, and so does LePlayerToolbar when it reaches
     * this instance.
     */
    private UIVideoView videoView;
    private String uu, vu;
    private Integer width, height, playPosition;
    private Boolean isFullScreen;
    /**
     * Index into RATE_TEXTS. It starts at the first of the four labels and changes only through
     * changeRateIndex.
     */
    private Integer rateIndex = 0;
    private static final String[] RATE_TEXTS = new String[]{"标清", "高清", "超清", "原画"};

    public RCTLePlayerView(ReactContext reactContext) {
        this.reactContext = reactContext;
    }

    /**
     * Creates the instance on the first call only. Later calls return it and ignore their context
     * argument until resetRCTLePlayerView clears it. It is synchronized so two threads cannot each
     * create one.
     */
    static synchronized RCTLePlayerView getLePlayerViewManager(ReactContext reactContext) {
        if (singletonInstance == null) {
            singletonInstance = new RCTLePlayerView(reactContext);
        }
        return singletonInstance;
    }

    /**
     * The next lookup then builds a new instance whose view, props and rate index start empty, so
     * toolbar calls on it find no view.
     */
    static synchronized void resetRCTLePlayerView() {
        Log.e(TAG, "resetRCTLePlayerView");
        singletonInstance = null;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected UIVideoView createViewInstance(ThemedReactContext reactContext) {
        Log.e(TAG, "createViewInstance");
        final Activity activity = reactContext.getCurrentActivity();
        currentActivity = activity;
        // Registering here ties onHostResume, onHostPause and onHostDestroy to this manager. Those
        // callbacks use videoView and currentActivity, which are both set in this method.
        reactContext.addLifecycleEventListener(this);

        videoView = new UIVideoView(activity, reactContext);
        videoView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the first event of a held back key (repeat count 0) posts ON_BACK_PRESS.
                // Every key, back or not, is reported as consumed.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getRepeatCount() == 0) {
                        videoView.screenHandler.sendEmptyMessage(UIVideoView.ON_BACK_PRESS);
                    }
                    return true;
                }
                return true;
            }
        });
        return videoView;
    }


    ReactContext getReactContext() {
        return reactContext;
    }

    @ReactProp(name = "uu")
    public void setUu(final UIVideoView view, @NonNull String uu) {
        this.uu = uu;
        // Each of the four props calls initPlayerIfPossible, so setup happens on whichever of them
        // arrives last, in any order.
        initPlayerIfPossible(view);
    }

    @ReactProp(name = "vu")
    public void setVu(final UIVideoView view, @NonNull String vu) {
        this.vu = vu;
        initPlayerIfPossible(view);
    }

    @ReactProp(name = "width")
    public void setWidth(final UIVideoView view, @NonNull Integer width) {
        this.width = width;
        initPlayerIfPossible(view);
    }

    @ReactProp(name = "height")
    public void setHeight(final UIVideoView view, @NonNull Integer height) {
        this.height = height;
        initPlayerIfPossible(view);
    }

    @ReactProp(name = "playPosition")
    public void setPlayPosition(final UIVideoView view, @NonNull Integer playPosition) {
        this.playPosition = playPosition;
        // Zero or negative positions are stored but not applied.
        if (view != null && playPosition > 0) {
            view.setPlayerPosition(playPosition);
            // UPDATE_POSITION waits for the player to be playing before it seeks, so a position
            // given before playback starts is applied once playback begins within the retry limit.
            view.UIHandler.sendEmptyMessage(UIVideoView.UPDATE_POSITION);
        }

    }

    @ReactProp(name = "isFullScreen")
    public void setIsFullScreen(final  UIVideoView view, @NonNull Boolean isFullScreen) {
        this.isFullScreen = isFullScreen;
        view.setIsFullScreen(isFullScreen);
        // The activity is read from the context at call time and must be non-null for the
        // orientation checks below.
        Activity activity = this.reactContext.getCurrentActivity();

        // Orientation changes only when it differs from the request. Full screen while in portrait
        // sets the fullscreen flag and requests landscape. Not full screen while in landscape
        // clears the flag and requests portrait. The other two cases only update the stored value
        // and the view's flag.
        if (this.isFullScreen && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (!this.isFullScreen && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            final WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().setAttributes(attrs);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    UIVideoView getVideoView() {
        return videoView;
    }

    void changeRateIndex() {
        // Wraps around the four labels: index 3 becomes (3 + 1) % 4 = 0.
        this.rateIndex = (this.rateIndex + 1) % RATE_TEXTS.length;
    }

    String getRateText() {
        return RATE_TEXTS[this.rateIndex];
    }

    private void initPlayerIfPossible(UIVideoView view) {
        // Returns early until uu and vu are non-empty and both sizes are set. After that, every
        // later change to any of the four repeats the whole setup.
        if (TextUtils.isEmpty(uu)  || TextUtils.isEmpty(vu) || width == null || height == null) {
            return;
        }
        Log.e(TAG, String.format("initPlayerInfo: (%s, %s), (%d, %d) in videoView: %d", uu, vu, width, height, view.getId()));

        // width and height go straight into layout params, so the view system reads them as
        // pixels.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
        view.setLayoutParams(layoutParams);

        Log.e(TAG, "initPlayerIfPossible() called with: view = [" + view.getWidth() + "]" + view.getHeight());

        Bundle bundle = new Bundle();
        // VOD play mode
        bundle.putInt("playMode", 10000);
        bundle.putString("uuid", uu);
        bundle.putString("vuid", vu);
        // The bundle reaches the inner player through UIVideoView.setDataSource.
        view.setDataSource(bundle);
        Log.e(TAG, "initPlayerIfPossible() called with: bundle = [" + bundle + "]");
    }

    private void sendEvent(String eventName, @Nullable WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    private void sendNativeEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }


    @Override
    public void onHostResume() {
        Log.e(TAG, "onHostResume");
        // The listener is registered only in createViewInstance, so videoView has been set by the
        // time any host callback runs.
        videoView.onResume();
    }

    @Override
    public void onHostPause() {
        Log.e(TAG, "onHostPause");
        // Clearing keep-screen-on lets the display sleep while paused. currentActivity is the
        // activity captured when the view was created.
        currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        videoView.onPause();
    }

    @Override
    public void onHostDestroy() {
        Log.e(TAG, "onHostDestroy");
        currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        videoView.onDestroy();
    }

    private void handlePlayerEvent(int state, Bundle bundle) {

        Log.e(TAG, "handlePlayerEvent() called with: state = [" + state + "], bundle = [" + bundle + "]");
        switch (state) {
            case 208:
                Log.e("L/PLAY_PREPARED", "播放器准备完成");
                if (videoView != null) {
                    videoView.onStart();
                }
                break;

            case 205:
                Log.e("L/PLAY_ERROR", "播放错误");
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

}
