package com.obnomex.schoolediary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Activities.Splash;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared support: the portal, the providers the framework would create, a fresh AppData, and
 * waiting for the app's background calls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h891dp")
public abstract class AppTest {

    @Before
    public void startApp() throws Exception {
        // spinners tell their listener about a choice after laying out the chosen row, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        portal.Portal.start();
        portal.Portal.reset();
        // AppData is a process-wide singleton; each test is a fresh install
        Field instance = com.obnomex.schoolediary.Utils.AppData.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        // so is the local broadcast manager, which would keep earlier tests' screens registered
        Field broadcasts = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // and FileProvider's roots, while the app's folders move with each test
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        com.obnomex.schoolediary.Utils.Constants.appData = com.obnomex.schoolediary.Utils.AppData.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer.class);
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // the process lifecycle starts over too: no screen started yet, the app in the background
        androidx.lifecycle.LifecycleOwner owner = androidx.lifecycle.ProcessLifecycleOwner.get();
        for (String f : new String[]{"mStartedCounter", "mResumedCounter", "mPauseSent", "mStopSent"}) {
            Field field = owner.getClass().getDeclaredField(f);
            field.setAccessible(true);
            field.set(owner, f.endsWith("Sent") ? (Object) true : (Object) 0);
        }
        ((androidx.lifecycle.LifecycleRegistry) owner.getLifecycle()).handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP);
    }

    /** Nothing the app started in the background is left to answer into the next test. */
    @After
    public void finishCalls() {
        settle();
    }

    /** Runs the main looper, giving background calls time, until the condition holds (20 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // a call in flight is let finish first, so that what is read is what the screen settles on
            boolean calling = calling(pool);
            shadowOf(Looper.getMainLooper()).idle();
            // a call whose thread was only starting at the first look (its request may be what the
            // condition counted) is let finish too, and an answer it posted meanwhile is shown
            if (!calling && condition.getAsBoolean() && !calling(pool)) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static boolean calling(java.util.concurrent.ThreadPoolExecutor pool) {
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    /** Waits as waitFor does, letting the clock run too (layout passes and timers need it). */
    public static void until(BooleanSupplier condition) {
        waitFor(() -> {
            advance(20);
            return condition.getAsBoolean();
        });
    }

    /** Waits until the app's background calls have ended and their answers reached the screen. */
    public static void settle() {
        waitFor(() -> true);
    }

    /** Lets the clock run, as the splash delay and timers need. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the activity that the given one started last. */
    public static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().visible().get();
    }

    /** From the launcher through the splash delay to the next screen. */
    public static Activity launch() throws Exception {
        Activity splash = Robolectric.buildActivity(Splash.class).setup().visible().get();
        advance(3100);
        return follow(splash);
    }

    public static final String SCHOOL = "GVS01", STUDENT = "GVS1001", CLASS_TEACHER = "GVST011", SUBJECT_TEACHER = "GVST012";
    public static final String PIN = "2580";

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static void typeDigits(Activity a, String digits, int... ids) {
        for (int i = 0; i < digits.length(); i++) type(a, ids[i], digits.substring(i, i + 1));
    }

    /** Waits until the activity starts another one, then starts that one. */
    public static Activity next(Activity from) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return follow(from);
    }

    /** Signs in from a fresh install as a user would, and returns Home. */
    public static Activity signIn(String uniqueId) throws Exception {
        Activity register = launch();
        type(register, R.id.etSchoolCode, SCHOOL);
        type(register, R.id.etUniqueId, uniqueId);
        type(register, R.id.etPassword, portal.Portal.str(portal.Portal.find("accounts", "unique_id", uniqueId).get("password")));
        register.findViewById(R.id.btNext).performClick();
        Activity next = next(register);
        // the OTP the gateway sent; staff then set a new PIN twice and enter it
        typeDigits(next, portal.Portal.lastOtp(uniqueId), R.id.et1, R.id.et2, R.id.et3, R.id.et4, R.id.et5, R.id.et6);
        Activity setPin = next(next);
        if (setPin instanceof com.obnomex.schoolediary.Activities.Home) return setPin;
        typeDigits(setPin, PIN + PIN, R.id.et1, R.id.et2, R.id.et3, R.id.et4, R.id.et5, R.id.et6, R.id.et7, R.id.et8);
        Activity pin = next(setPin);
        typeDigits(pin, PIN, R.id.et1, R.id.et2, R.id.et3, R.id.et4);
        return next(pin);
    }

    /** The screen Home shows in its fragment container. */
    public static androidx.fragment.app.Fragment shown(Activity home) {
        return ((androidx.appcompat.app.AppCompatActivity) home).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Lays a screen out at phone size, so that its lists make their rows. */
    static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
    }

    static View row(RecyclerView rv, int i) {
        layout(rv.getRootView());
        return rv.getLayoutManager().findViewByPosition(i);
    }

    /** Each laid-out row's visible texts, joined by spaces. */
    static List<String> rows(RecyclerView rv) {
        layout(rv.getRootView());
        List<String> out = new ArrayList<>();
        for (int i = 0; rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++) {
            View r = rv.getLayoutManager().findViewByPosition(i);
            if (r != null) out.add(String.join(" ", texts(r)));
        }
        return out;
    }

    /** The latest dialog's window, laid out. */
    static View dialog() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        advance(50);
        View root = d.getWindow().getDecorView();
        layout(root);
        return root;
    }

    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            CharSequence h = ((TextView) v).getHint();
            if (t != null && t.length() > 0) out.add(t.toString());
            else if (h != null && h.length() > 0) out.add(h.toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = 411 * 2, h = 891 * 2;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/" + name + ".png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }
}
