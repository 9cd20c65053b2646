/*
 * Drives the player module through ReactHost the way React Native would, then checks window flags,
 * requested orientation, control-bar texts and the strings recorded in host.js. Each test gets a
 * fresh host, moves the main looper's clock forward with idleFor, and reads the results. A play
 * with a non-empty vu records two player statuses first, so callback results start at index 2 of
 * host.js. Times follow the SDK player's clock: the position grows by the looper time that has
 * passed, up to a clip of 600000 ms.
 */
package com.dorrario.lecloud;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static com.dorrario.lecloud.ReactHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.dorrario.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LePlayerTest {
    /**
     * JUnit builds a new test instance for each test method, and the ReactHost constructor resets
     * the shared view manager, so no view or manager carries over between tests.
     */
    private final ReactHost host = new ReactHost();

    private int requestedOrientation() {
        return host.activity.getRequestedOrientation();
    }

    /**
     * These are the raw window layout flags; the tests mask them with a single flag to check only
     * that flag.
     */
    private int windowFlags() {
        return host.activity.getWindow().getAttributes().flags;
    }

    @Test
    public void packageHandsReactNativeTheToolbarAndTheSharedViewManager() {
        assertEquals("LePlayerToolbar", host.toolbar.getName());
        assertEquals("RCTAndroidLePlayerView", host.manager.getName());
        // The manager the package hands over must be the same singleton that the toolbar later
        // looks up.
        assertSame(RCTLePlayerView.getLePlayerViewManager(host.context), host.manager);
        // The toolbar's pause must reach the view played here, and its success callback lands at
        // index 2, after the two player statuses.
        host.play("uu", "vu");
        host.toolbar.pause(host.callback("success"), host.callback("error"));
        assertEquals("success[]", host.js.get(2));
    }

    @Test
    public void viewIsAPlayerWithItsControlBar() {
        UIVideoView view = host.createView();
        assertSame(host.activity, view.getContext());
        // Checks that each control-bar widget was inflated into the view: the pause button, both
        // time labels, the seek bar and the full-screen button.
        for (int id : new int[]{R.id.pause_btn, R.id.current_time, R.id.seek_bar, R.id.total_time, R.id.zoomin}) {
            assertNotNull(view.findViewById(id));
        }
    }

    @Test
    public void propsSizeTheViewAndPlayTheIds() {
        UIVideoView view = host.play("uu", "vu");
        // The width and height props, 640 and 360, end up in the view's layout params.
        assertEquals(640, view.getLayoutParams().width);
        assertEquals(360, view.getLayoutParams().height);
        // The vu sets a data source, and the SDK player reports 6000 and then 208, which arrive
        // here as NOTPREPARED and then PREPARED.
        assertEquals(Arrays.asList("playerStatus {playerStatus=NOTPREPARED}", "playerStatus {playerStatus=PREPARED}"), host.js);
        assertTrue(view.isPlaying());
    }

    @Test
    public void anEmptyIdStartsNothing() {
        // An empty vu produces no status event and no playback.
        UIVideoView view = host.play("uu", "");
        assertEquals(Collections.emptyList(), host.js);
        assertFalse(view.isPlaying());
    }

    @Test
    public void playPositionSeeksItsOwnViewOncePlaying() {
        UIVideoView first = host.createView();
        UIVideoView second = host.createView();
        // A position set before play is kept for that view only.
        host.manager.setPlayPosition(first, 5000);
        host.play(first, "uu", "vu");
        // A 5000 ms seek plus at most 500 ms of play still reads 00:00:05, while the second view
        // was never played and stays at zero.
        host.idleFor(500);
        assertEquals("00:00:05", text(first, R.id.current_time));
        assertEquals("00:00:00", text(second, R.id.current_time));
    }

    @Test
    public void playPositionIsGivenUpAfter41ChecksAndZeroIsNotApplied() {
        UIVideoView view = host.createView();
        // A position of zero schedules no UPDATE_POSITION check.
        host.manager.setPlayPosition(view, 0);
        assertFalse(view.UIHandler.hasMessages(UIVideoView.UPDATE_POSITION));
        // With nothing playing, the check repeats every 500 ms. At 40*500-1 ms one check is still
        // pending; one ms later the 41st check has run and nothing more is queued.
        host.manager.setPlayPosition(view, 5000);
        host.idleFor(40 * 500 - 1);
        assertTrue(view.UIHandler.hasMessages(UIVideoView.UPDATE_POSITION));
        host.idleFor(1);
        assertFalse(view.UIHandler.hasMessages(UIVideoView.UPDATE_POSITION));
        // The position was given up, so play starts from zero and 1000 ms reads 00:00:01, not
        // 00:00:06.
        host.play(view, "uu", "vu");
        host.idleFor(1000);
        assertEquals("00:00:01", text(view, R.id.current_time));
    }

    @Test
    public void isFullScreenPropTurnsTheWindow() {
        UIVideoView view = host.createView();
        // true sets FLAG_FULLSCREEN and requests landscape.
        host.manager.setIsFullScreen(view, true);
        assertEquals(FLAG_FULLSCREEN, windowFlags() & FLAG_FULLSCREEN);
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, requestedOrientation());
        // The landscape qualifier makes the false call run from a landscape configuration; that
        // call clears the flag and requests portrait.
        RuntimeEnvironment.setQualifiers("+land");
        host.manager.setIsFullScreen(view, false);
        assertEquals(0, windowFlags() & FLAG_FULLSCREEN);
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, requestedOrientation());
    }

    @Test
    public void controlBarShowsTimesSeeksAndPauses() {
        UIVideoView view = host.play("uu", "vu");
        // After 3000 ms of play the position reads 00:00:03, and the total is the 600000 ms clip,
        // shown as 00:10:00.
        host.idleFor(3000);
        assertEquals("00:00:03", text(view, R.id.current_time));
        assertEquals("00:10:00", text(view, R.id.total_time));

        SeekBar seekBar = view.findViewById(R.id.seek_bar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Dragging the bar to 65000 ms and then playing 1000 ms more gives 66000 ms, which reads
        // 00:01:06.
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(65000);
        drag.onStopTrackingTouch(seekBar);
        host.idleFor(1000);
        assertEquals("00:01:06", text(view, R.id.current_time));

        ImageView pause = view.findViewById(R.id.pause_btn);
        // Each click toggles playback and swaps the button's icon between the play and pause
        // drawables.
        pause.performClick();
        assertFalse(view.isPlaying());
        assertEquals(R.drawable.app_assets_play, shadowOf(pause.getDrawable()).getCreatedFromResId());
        pause.performClick();
        assertTrue(view.isPlaying());
        assertEquals(R.drawable.app_assets_pause, shadowOf(pause.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void fullScreenButtonSendsTheProgressThenTurns() {
        UIVideoView view = host.play("uu", "vu");
        host.idleFor(2000);
        // Each click emits an orientation event with the current progress and then turns the
        // screen. The clock does not move between the two clicks, so both events carry
        // progress=2000, at indexes 2 and 3 after the statuses.
        view.findViewById(R.id.zoomin).performClick();
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, requestedOrientation());
        view.findViewById(R.id.zoomin).performClick();
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, requestedOrientation());
        assertEquals(Arrays.asList("orientation {orientation=LANDSCAPE, progress=2000}",
                "orientation {orientation=PORTRAIT, progress=2000}"), host.js.subList(2, 4));
    }

    @Test
    public void backKeyLeavesFullScreenOncePerPress() {
        UIVideoView view = host.play("uu", "vu");
        // The view needs focus and a layout before dispatched key events reach it.
        view.setFocusableInTouchMode(true);
        view.layout(0, 0, 640, 360);
        view.requestFocus();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // A back press while not in full screen leaves the orientation unspecified.
        view.dispatchKeyEvent(back);
        host.idleFor(0);
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, requestedOrientation());
        view.findViewById(R.id.zoomin).performClick();
        // This down event has a repeat count of 1, so it is ignored even though the view is now in
        // full screen.
        view.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1));
        host.idleFor(0);
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, requestedOrientation());
        // A fresh down press followed by its up turns the screen back to portrait once. Four js
        // entries confirm that only the two statuses and the two orientation events were emitted.
        view.dispatchKeyEvent(back);
        view.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
        host.idleFor(0);
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, requestedOrientation());
        assertEquals(4, host.js.size());
    }

    @Test
    public void toolbarPausesAndPlays() {
        UIVideoView view = host.play("uu", "vu");
        // Pausing right after play holds the position at zero through the 1000 ms that follow;
        // play then runs the position to 00:00:01.
        host.toolbar.pause(host.callback("pause"), host.callback("error"));
        host.idleFor(1000);
        assertFalse(view.isPlaying());
        assertEquals("00:00:00", text(view, R.id.current_time));
        host.toolbar.play(host.callback("play"), host.callback("error"));
        host.idleFor(1000);
        assertEquals("00:00:01", text(view, R.id.current_time));
        assertEquals(Arrays.asList("pause[]", "play[]"), host.js.subList(2, 4));
    }

    @Test
    public void toolbarBackToPortraitOnlyLeavesFullScreen() {
        UIVideoView view = host.play("uu", "vu");
        // backToPortrait does nothing outside full screen, and after zoomin it requests portrait.
        host.toolbar.backToPortrait();
        host.idleFor(0);
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, requestedOrientation());
        view.findViewById(R.id.zoomin).performClick();
        host.toolbar.backToPortrait();
        host.idleFor(0);
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, requestedOrientation());
    }

    @Test
    public void changeRateStepsThroughTheLabels() {
        for (int i = 0; i < 5; i++) {
            // Each call passes the next rate label. Four labels cycle, so the fifth call repeats
            // the first. The empty callback name leaves only the bracketed argument list in js.
            host.toolbar.changeRate(host.callback(""));
        }
        assertEquals(Arrays.asList("[高清]", "[超清]", "[原画]", "[标清]", "[高清]"), host.js);
    }

    @Test
    public void resetLeavesAFreshManagerWithNoView() {
        host.play("uu", "vu");
        // Reset replaces the shared manager with a new one that has no view, so play and pause
        // then call their error callbacks.
        host.toolbar.resetLePlayerView();
        assertNotSame(host.manager, RCTLePlayerView.getLePlayerViewManager(host.context));
        host.toolbar.play(host.callback("play"), host.callback("play error"));
        host.toolbar.pause(host.callback("pause"), host.callback("pause error"));
        assertEquals(Arrays.asList("play error[]", "pause error[]"), host.js.subList(2, 4));
    }

    @Test
    public void hostLifecyclePausesResumesAndDestroysThePlayer() {
        UIVideoView view = host.play("uu", "vu");
        // The flag is added by hand before each lifecycle step so that its clearing can be seen.
        host.activity.getWindow().addFlags(FLAG_KEEP_SCREEN_ON);
        // onHostPause stops playback and clears FLAG_KEEP_SCREEN_ON. onHostResume restarts from
        // the paused position, here zero, so 1000 ms later the position reads 00:00:01.
        // onHostDestroy stops playback and clears the flag again.
        host.context.onHostPause();
        assertFalse(view.isPlaying());
        assertEquals(0, windowFlags() & FLAG_KEEP_SCREEN_ON);
        host.context.onHostResume(host.activity);
        host.idleFor(1000);
        assertEquals("00:00:01", text(view, R.id.current_time));
        host.activity.getWindow().addFlags(FLAG_KEEP_SCREEN_ON);
        host.context.onHostDestroy();
        assertFalse(view.isPlaying());
        assertEquals(0, windowFlags() & FLAG_KEEP_SCREEN_ON);
    }
}
