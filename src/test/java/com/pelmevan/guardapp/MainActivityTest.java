/*
 * Robolectric tests drive the activity's Cordova bridge the same way the page script does: they
 * open the bridge to get a token, send exec messages, and poll for queued replies. Simulated GPS
 * fixes are fed in through the shadow LocationManager. start() builds a fresh activity for each
 * test. It must run before exec or poll, because both embed the token it obtains.
 */
package com.pelmevan.guardapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String START = "startMonitoringSignificantLocationChanges";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowLocationManager gps;
    private String secret;

    /**
     * Builds and resumes a new activity, then opens the bridge. The token returned here goes into
     * every exec and poll message below.
     */
    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(100);
        gps = shadowOf(activity.getSystemService(LocationManager.class));
        secret = prompt("gap_init:0");
    }

    // Calls the bridge as cordova.js does; JSON arguments are the message.
    private String prompt(String defaultValue) {
        JsPromptResult result = new JsPromptResult(r -> {});
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "[]", defaultValue, result);
        return result.getStringResult();
    }

    /**
     * Wraps an action as a gap exec message for the PelmevanPrism service. Replies are
     * length-prefixed: "S01 cb1 sOK" is 11 characters, hence "11 S01 cb1 sOK".
     */
    private String exec(String action, String callbackId) {
        return prompt(String.format("gap:[%s,\"PelmevanPrism\",\"%s\",\"%s\"]", secret, action, callbackId));
    }

    private String poll(String until) throws InterruptedException {
        // Runs pending main-thread work first, so fixes already delivered to the listener are
        // queued before polling starts.
        shadowOf(Looper.getMainLooper()).idle();
        String queued = "";
        // Polls up to 250 times, 20 ms apart (about five seconds), appending every queued message
        // until the marker appears. A marker that never arrives, as in the stop test, makes it
        // wait the full span and return whatever came.
        for (int i = 0; i < 250 && !queued.contains(until); i++) {
            Thread.sleep(20);
            queued += prompt("gap_poll:" + secret);
        }
        return queued;
    }

    private void move(double latitude, int minute) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        // Elapsed time grows with minute, so each later move is a newer fix: minute 2 gives
        // 120,000,000,000 ns.
        location.setElapsedRealtimeNanos(minute * 60_000_000_000L);
        gps.simulateLocation(location);
    }

    @Test
    public void startsAndLoadsTheLaunchPageWithTheCommittedIds() {
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        String names = "";
        // Looks up each generated id's entry name to confirm it resolves to the expected resource.
        for (int id : new int[] {R.string.app_name, R.string.launcher_name, R.string.activity_name, R.drawable.icon, R.xml.config}) {
            names += activity.getResources().getResourceEntryName(id) + " ";
        }
        assertEquals("app_name launcher_name activity_name icon config ", names);
    }

    @Test
    public void initAnswersOkAndUnknownActionIsInvalid() {
        assertEquals("11 S01 cb1 sOK", exec("initSignificantLocationChanges", "cb1"));
        // Failure replies use the F prefix; the 23 counts the characters of "F07 cb2 sInvalid
        // action".
        assertEquals("23 F07 cb2 sInvalid action", exec("nope", "cb2"));
    }

    @Test
    public void startSendsTheLastKnownFixThenEachNewFixToTheLatestCallback() throws Exception {
        move(40.1, 1);
        exec(START, "cb3");
        assertTrue(poll("cb3").contains("S11 cb3 {\"latitude\":40.1,\"longitude\":0,\"timestamp\":"));
        move(40.2, 2);
        assertTrue(poll("40.2").contains("S11 cb3 {\"latitude\":40.2,"));
        // A second start replaces the callback, so the next fix goes to cb4 and none goes to cb3.
        exec(START, "cb4");
        move(40.3, 3);
        String later = poll("40.3");
        assertTrue(later.contains("S11 cb4 {\"latitude\":40.3,"));
        assertFalse(later.contains("cb3"));
    }

    @Test
    public void stopAnswersOkAndDropsLaterFixes() throws Exception {
        exec(START, "cb5");
        assertEquals("11 S01 cb6 sOK", exec("stopMonitoringSignificantLocationChanges", "cb6"));
        move(40.4, 4);
        // After stop, nothing is queued even when the whole poll loop is waited out.
        assertEquals("", poll("never"));
    }

    @Test
    public void reloadOrDestroyReleasesTheGps() {
        exec(START, "cb7");
        // Starting a page load must remove the location listener, and so must destroying the
        // activity below.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "file:///android_asset/www/index.html", null);
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        secret = prompt("gap_init:0"); // the reloaded page opens the bridge again
        exec(START, "cb8");
        controller.pause().stop().destroy();
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
    }
}
