package com.zentavia.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private static WebView web(Main main) {
        return (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void phoneLoadsThePageWithoutTheTvFlag() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals("file:///android_asset/index.html", shadowOf(web(main)).getLastLoadedUrl());
    }
}
