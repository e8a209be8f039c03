/*
 * Runs MainActivity under Robolectric and checks the WebView page, its link handling, and the
 * JavaScript bridge's storage, media and back-button calls. start(), web() and bridge() find the
 * WebView and its "Android" interface, and AskTest reuses them. Each test builds a fresh activity,
 * so anything read back through a second activity must have been persisted, not held in memory.
 * One test changes Build.VERSION.SDK_INT and restores it in finally, since the static field
 * outlives the test.
 */
package com.lorbetro.company;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup() takes the activity through create, start and resume, so the WebView and its bridge
     * exist on return.
     */
    static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    static ShadowWebView web(MainActivity a) {
        // This relies on the WebView being the first child of the content view; a different layout
        // breaks every test using these helpers.
        return shadowOf((WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
    }

    /**
     * The name must be the one under which MainActivity adds the interface, or this returns null.
     */
    static MainActivity.Bridge bridge(MainActivity a) { return (MainActivity.Bridge) web(a).getJavascriptInterface("Android"); }

    @Test public void opensThePage() throws Exception {
        MainActivity a = start();
        assertEquals("file:///android_asset/index.html", web(a).getLastLoadedUrl());
        assertEquals(Color.parseColor("#0B0906"), web(a).getBackgroundColor());
        assertTrue(bridge(a) != null);
        WebView v = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // The page's own asset URL stays in the WebView (false), while any other URL is taken over
        // (true) and opened with an ACTION_VIEW intent, checked next.
        assertFalse(web(a).getWebViewClient().shouldOverrideUrlLoading(v, "file:///android_asset/index.html"));
        assertTrue(web(a).getWebViewClient().shouldOverrideUrlLoading(v, "https://example.com/"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/"), view.getData());
        // The asset must define window.onAiReply, the function the bridge's reply scripts call.
        try (InputStream in = a.getAssets().open("index.html")) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("window.onAiReply"));
        }
    }

    @Test public void keepsKeysAndSettings() {
        MainActivity.Bridge b = bridge(start());
        // Before anything is saved both getters give "{}".
        assertEquals("{}", b.getKeys());
        assertEquals("{}", b.getCfg());
        b.setKeys("{\"gemini\":\"k\"}");
        // Settings are stored as given with no JSON check, so "not json" comes back unchanged.
        b.setCfg("not json");
        // A new activity instance still sees both values, so they are kept beyond the activity.
        MainActivity.Bridge later = bridge(start());
        assertEquals("{\"gemini\":\"k\"}", later.getKeys());
        assertEquals("not json", later.getCfg());
    }

    @Test public void savesMedia() throws Exception {
        MainActivity.Bridge b = bridge(start());
        byte[] data = {1, 2, 3, 4};
        String b64 = Base64.encodeToString(data, Base64.NO_WRAP);
        // saveMedia reports by prefix: "OK:" plus a content URI, "ERR:" plus a reason, or "FILE:"
        // plus a path.
        String img = b.saveMedia("image", "a.png", "image/png", b64);
        assertTrue(img, img.startsWith("OK:content://media/external/images/"));
        String vid = b.saveMedia("video", "a.mp4", "video/mp4", b64);
        assertTrue(vid, vid.startsWith("OK:content://media/external/video/"));
        // A single character "A" is not valid base-64 and yields the error string instead of an
        // exception.
        assertEquals("ERR:bad base-64", b.saveMedia("image", "b.png", "image/png", "A"));
        int sdk = Build.VERSION.SDK_INT;
        // With SDK_INT set to P (API 28) the older path writes a plain file ending in /out/<name>.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            String file = b.saveMedia("image", "old.png", "image/png", b64);
            assertTrue(file, file.startsWith("FILE:") && file.endsWith("/out/old.png"));
            // substring(5) drops the "FILE:" prefix so the written bytes can be read back and
            // compared.
            assertArrayEquals(data, Files.readAllBytes(Paths.get(file.substring(5))));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test public void sharesMedia() {
        MainActivity a = start();
        // shareMedia returns "OK" and starts a chooser wrapping an ACTION_SEND of the given URI
        // and type.
        assertEquals("OK", bridge(a).shareMedia("content://media/external/images/media/1", "image/png"));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(Uri.parse("content://media/external/images/media/1"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The read grant lets the chosen app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void backAsksThePage() {
        MainActivity a = start();
        a.onBackPressed();
        // A page without window.appBack yields 'no', so back then finishes the activity.
        assertEquals("window.appBack?window.appBack():'no'", web(a).getLastEvaluatedJavascript());
        // evaluateJavascript delivers a JSON-encoded result, so the callback receives "yes" with
        // its quotes; "yes" keeps the activity open and "no" finishes it.
        web(a).getLastEvaluatedJavascriptCallback().onReceiveValue("\"yes\"");
        assertFalse(a.isFinishing());
        web(a).getLastEvaluatedJavascriptCallback().onReceiveValue("\"no\"");
        assertTrue(a.isFinishing());
    }
}
