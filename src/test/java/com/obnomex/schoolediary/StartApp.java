package com.obnomex.schoolediary;

import android.app.Activity;

import org.junit.Test;

/**
 * The app's start under Robolectric (not a test: Surefire's default includes skip it). Run with
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Activity screen = launch();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String t : texts(screen.getWindow().getDecorView())) System.out.println("  " + t);
        System.out.println("Screenshot: " + screenshot(screen, "start").getAbsolutePath());
    }
}
