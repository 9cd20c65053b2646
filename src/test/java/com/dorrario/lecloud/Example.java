package com.dorrario.lecloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: React Native's part played on Robolectric. It renders RCTAndroidLePlayerView with
 * its props, lets the player run, calls LePlayerToolbar and prints what JavaScript gets.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        ReactHost host = new ReactHost();
        host.play("example-uu", "example-vu");
        host.idleFor(3000);
        host.toolbar.pause(host.callback("pause success"), host.callback("pause error"));
        host.toolbar.changeRate(host.callback("changeRate"));
        for (String line : host.js) {
            System.out.println(line);
        }
    }
}
