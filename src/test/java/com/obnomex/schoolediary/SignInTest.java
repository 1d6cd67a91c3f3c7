package com.obnomex.schoolediary;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obnomex.schoolediary.Activities.Home;

import org.junit.Test;

public class SignInTest extends AppTest {

    @Test
    public void studentSignsInToHome() throws Exception {
        Activity home = signIn(STUDENT);
        assertTrue(home instanceof Home);
        waitFor(() -> texts(home.getWindow().getDecorView()).contains("Aarav Sharma"));
    }

    @Test
    public void classTeacherSignsInWithOtpAndPin() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        assertTrue(home instanceof Home);
        waitFor(() -> texts(home.getWindow().getDecorView()).contains("Meera Nair"));
    }
}
