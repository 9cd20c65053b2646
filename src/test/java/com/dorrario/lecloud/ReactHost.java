/*
 * Builds a React Native host for each instance: a set-up activity, a ReactApplicationContext wired
 * to a reflective CatalystInstance, and the toolbar and view manager taken from LePlayerPackage.
 * Emitted events and callback calls both append strings to js in call order, so tests compare that
 * list. Any runOnQueue on a proxied object posts its runnable to the main looper, so idleFor runs
 * queued work and advances the player's clock together.
 */
package com.dorrario.lecloud;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactBridge;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays React Native's host on Robolectric, for the example and the tests: an activity, a
 * ReactApplicationContext whose CatalystInstance records what JavaScript would get, and the module
 * and view manager that LePlayerPackage hands over.
 */
class ReactHost {
    /**
     * Emitted events are recorded as the event name, a space and its params. Callbacks are
     * recorded as their name followed by their argument array.
     */
    final List<String> js = new ArrayList<>();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final ReactApplicationContext context = new ReactApplicationContext(activity);
    final LePlayerToolbar toolbar;
    final RCTLePlayerView manager;

    ReactHost() {
        // Drops any manager a previous host left, so createViewManagers below returns a new one.
        RCTLePlayerView.resetRCTLePlayerView();
        context.initializeWithInstance(proxy(CatalystInstance.class));
        // Resuming the host with the activity makes it the context's current activity.
        context.onHostResume(activity);
        LePlayerPackage lePlayerPackage = new LePlayerPackage();
        toolbar = (LePlayerToolbar) lePlayerPackage.createNativeModules(context).get(0);
        manager = (RCTLePlayerView) lePlayerPackage.createViewManagers(context).get(0);
    }

    UIVideoView createView() {
        // Passes null props, then idles once so anything the view posts while being created runs
        // before the test inspects it.
        UIVideoView view = manager.createView(new ThemedReactContext(context, activity), null);
        idleFor(0);
        return view;
    }

    /** Sets the props that start playback, as React Native's UI manager does, and lets them run. */
    UIVideoView play(String uu, String vu) {
        return play(createView(), uu, vu);
    }

    UIVideoView play(UIVideoView view, String uu, String vu) {
        // The ids are set before the size. The idle at the end lets the posted 6000 and 208
        // statuses reach js before the view is returned.
        manager.setUu(view, uu);
        manager.setVu(view, vu);
        manager.setWidth(view, 640);
        manager.setHeight(view, 360);
        idleFor(0);
        return view;
    }

    void idleFor(long millis) {
        // Advances the paused main looper's clock by millis and runs every message due by then,
        // including delayed ones. An argument of 0 runs only what is already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    Callback callback(final String name) {
        return new Callback() {
            @Override
            public void invoke(Object... args) {
                // For example, "pause" called with no arguments records "pause[]".
                js.add(name + Arrays.toString(args));
            }
        };
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private <T> T proxy(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                // emit is recorded. getJSModule returns a proxy of the requested module interface,
                // so its emit calls land here too. runOnQueue moves the work onto the main looper.
                switch (method.getName()) {
                    case "emit":
                        js.add(args[0] + " " + args[1]);
                        return null;
                    case "getJSModule":
                        return proxy((Class<?>) args[0]);
                    case "runOnQueue":
                        new Handler(getMainLooper()).post((Runnable) args[0]);
                        return null;
                    default:
                        // Any other call returns false for a boolean return type, a nested proxy
                        // for an interface return type so chained calls keep working, and null
                        // otherwise.
                        Class<?> returned = method.getReturnType();
                        return returned == boolean.class ? Boolean.FALSE : returned.isInterface() ? proxy(returned) : null;
                }
            }
        });
    }

    /** Arguments.createMap() builds a native map that can't load on the JVM; JavaOnlyMap is RN's own. */
    @Implements(Arguments.class)
    public static class ShadowArguments {
        @Implementation
        public static WritableMap createMap() {
            return new JavaOnlyMap();
        }
    }

    /** Loads no native bridge library, which the JVM can't: the recording CatalystInstance needs none. */
    @Implements(ReactBridge.class)
    public static class ShadowReactBridge {
        @Implementation
        public static void staticInit() {
        }
    }
}
