/*
 * Checks that the activity launch() returns is a Register screen, and that its etSchoolCode field
 * and btNext button are both shown.
 */
package com.obnomex.schoolediary;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obnomex.schoolediary.Activities.Register;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void freshInstallShowsRegisterAfterSplash() throws Exception {
        Activity next = launch();
        assertTrue(next instanceof Register);
        assertTrue(next.findViewById(R.id.etSchoolCode).isShown());
        assertTrue(next.findViewById(R.id.btNext).isShown());
    }
}
