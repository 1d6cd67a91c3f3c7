package com.obnomex.schoolediary;

import android.app.Activity;

import org.junit.Test;

/**
 * The app's start under Robolectric (not a test: Surefire's default includes skip it). Run with
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * and -Dstart.user=GVS1001 (or GVST011, GVST012) to sign in with that seed account and show Home.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        String user = System.getProperty("start.user", "");
        Activity screen = user.isEmpty() ? launch() : signIn(user);
        advance(1000);
        waitFor(() -> true);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String t : texts(screen.getWindow().getDecorView())) System.out.println("  " + t);
        System.out.println("Screenshot: " + screenshot(screen, "start").getAbsolutePath());
    }
}
