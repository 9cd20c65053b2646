/*
 * Exposes player controls to JavaScript as a native module. Each method looks up the shared view
 * manager through RCTLePlayerView.getLePlayerViewManager and acts on the UIVideoView it holds.
 * Play and pause report back through optional callbacks, and changeRate returns the new rate
 * label. backToPortrait posts a message to the view rather than changing orientation itself. After
 * resetLePlayerView, the next lookup builds a fresh manager that holds no view.
 */
package com.dorrario.lecloud;

import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

class LePlayerToolbar extends ReactContextBaseJavaModule{

    private static final String REACT_CLASS = "LePlayerToolbar";
    LePlayerToolbar(ReactApplicationContext reactContext) {
        super(reactContext);
    }
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactMethod
    public void play(Callback successCallback, Callback errorCallback) {
        // The manager lookup creates the singleton on demand, so it is never null here. A null
        // view means the manager in use holds no created view, for example right after a reset.
        UIVideoView vodVideoView = getVideoView();
        if (vodVideoView == null) {
            if (errorCallback != null) {
                errorCallback.invoke();
                return;
            }
        } else {
            vodVideoView.onStart();
            if(successCallback != null) {
                successCallback.invoke();
            }
        }
    }

    @ReactMethod
    public void pause(Callback successCallback, Callback errorCallback) {
        UIVideoView vodVideoView = getVideoView();
        if (vodVideoView == null) {
            if (errorCallback != null) {
                errorCallback.invoke();
            }
        } else {
            vodVideoView.onPause();
            if (successCallback != null) {
                successCallback.invoke();
            }
        }
    }

    @ReactMethod
    public void backToPortrait()  {
        UIVideoView videoView = getVideoView();
        Log.e("ContentValues", "backToPortrait() called");
        if (videoView != null) {
            // Posting ON_BACK_PRESS hands the work to the view's screenHandler, which leaves full
            // screen only if the view is in it.
            videoView.screenHandler.sendEmptyMessage(UIVideoView.ON_BACK_PRESS);
        }
    }

    @ReactMethod
    public void changeRate(Callback successCallback) {
        RCTLePlayerView lePlayerView = getRCTLePlayerView();
        if (lePlayerView != null) {
            // The callback receives the label after advancing. For example, from index 0 it
            // reports the second label.
            lePlayerView.changeRateIndex();
            if (successCallback != null) {
                successCallback.invoke(lePlayerView.getRateText());
            }
        }
    }

    @ReactMethod
    public void resetLePlayerView() {
        RCTLePlayerView.resetRCTLePlayerView();
    }


    private static String stringForTime(int timeMs) {
        return "";
    }

    private RCTLePlayerView getRCTLePlayerView() {
        ReactContext reactContext = getReactApplicationContext();
        return RCTLePlayerView.getLePlayerViewManager(reactContext);
    }

    private UIVideoView getVideoView() {
        return getRCTLePlayerView().getVideoView();
    }
}
