/*
 * Robolectric tests for the Main activity, which hosts a WebView that loads a bundled page. The
 * tests check TV detection through UI mode and two system features, how remote keys are forwarded
 * to page script, and how back asks the page before finishing. Each test builds a fresh activity
 * with start(), reaches its WebView through web(), sends key events through key(), and then reads
 * the shadow's last loaded URL or evaluated script.
 */
package com.zentavia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private static final String PAGE = "file:///android_asset/index.html";
    /**
     * A keyboard plus D-pad source bitmask that stands for a TV remote; the tests contrast it with
     * a plain gamepad source.
     */
    private static final int REMOTE = InputDevice.SOURCE_KEYBOARD|InputDevice.SOURCE_DPAD;

    /**
     * setup() runs create, start and resume, so the page has already been loaded when the activity
     * is returned.
     */
    private static Main start() { return Robolectric.buildActivity(Main.class).setup().get(); }

    private static ShadowWebView web(Main main) {
        // Expects the WebView to be the first child of the content frame; any other layout makes
        // this cast fail.
        return shadowOf((WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0));
    }

    /**
     * Sets the feature on the application's package manager; each test calls this before start()
     * so the activity sees it while it is created.
     */
    private static void feature(String name) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(name, true);
    }

    private static boolean key(Main main, int action, int code, int repeat, int source) {
        // Constructor arguments are downTime, eventTime, action, code, repeat, meta, deviceId,
        // scancode, flags and source; for example, a repeat of 1 marks an auto-repeat.
        return main.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat, 0, 0, 0, 0, source));
    }

    private static void assertTv(Main main) {
        // TV mode is shown by two things: the ?tv=1 query on the page URL and a landscape
        // orientation lock.
        assertEquals(PAGE + "?tv=1", web(main).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
    }

    @Test public void phoneLoadsThePageWithoutTheTvFlag() {
        Main main = start();
        assertEquals(PAGE, web(main).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
    }

    @Test public void televisionUiModeMarksATv() {
        shadowOf((UiModeManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTv(start());
    }

    @Test public void leanbackFeatureMarksATv() { feature(PackageManager.FEATURE_LEANBACK); assertTv(start()); }

    @Test public void fireTvFeatureMarksATv() { feature("amazon.hardware.fire_tv"); assertTv(start()); }

    @Test public void remoteKeySendsPressAndReleaseToTvKey() {
        feature(PackageManager.FEATURE_LEANBACK);
        Main main = start();
        // D-pad up maps to 'u'; the press sends true and the release sends false, each as a
        // javascript: URL.
        assertTrue(key(main, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0, REMOTE));
        assertEquals("javascript:window.tvKey&&tvKey('u',true)", web(main).getLastLoadedUrl());
        assertTrue(key(main, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, 0, REMOTE));
        assertEquals("javascript:window.tvKey&&tvKey('u',false)", web(main).getLastLoadedUrl());
    }

    @Test public void repeatsGamepadsAndUnmappedKeysSendNothing() {
        feature(PackageManager.FEATURE_LEANBACK);
        Main main = start();
        // An auto-repeat is consumed (true) but sends nothing, while gamepad input and the
        // unmapped A key fall through (false); the URL stays the initial page.
        assertTrue(key(main, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 1, REMOTE));
        assertFalse(key(main, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0, InputDevice.SOURCE_GAMEPAD));
        assertFalse(key(main, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, REMOTE));
        assertEquals(PAGE + "?tv=1", web(main).getLastLoadedUrl());
    }

    @Test public void phoneSendsNoRemoteKeys() {
        Main main = start();
        // The return value is ignored here; only the unchanged URL matters.
        key(main, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0, REMOTE);
        assertEquals(PAGE, web(main).getLastLoadedUrl());
    }

    @Test public void backFinishesUnlessTvBackAnswersTrue() {
        // Only the bare JSON value true keeps the activity open, so the quoted string "\"true\""
        // still finishes it; the answer is the assertion message so a failing case is named.
        for (String answer : new String[] {"true", "false", "\"true\""}) {
            Main main = start();
            key(main, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, REMOTE);
            key(main, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, REMOTE);
            assertEquals("window.tvBack ? tvBack() : false", web(main).getLastEvaluatedJavascript());
            web(main).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
            assertEquals(answer, !"true".equals(answer), main.isFinishing());
        }
        // The same back flow is checked on a TV device.
        feature(PackageManager.FEATURE_LEANBACK);
        Main tv = start();
        key(tv, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, REMOTE);
        key(tv, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, REMOTE);
        web(tv).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(tv.isFinishing());
    }

    @Test public void pauseAndResumeReachTheWebView() {
        // The controller is kept so the test can pause the same activity later.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        ShadowWebView web = web(controller.get());
        assertTrue(web.wasOnResumeCalled());
        assertFalse(web.wasOnPauseCalled());
        controller.pause();
        assertTrue(web.wasOnPauseCalled());
    }
}
