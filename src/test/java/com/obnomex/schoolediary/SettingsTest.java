/*
 * Robolectric tests of the settings screen, language switching, contact details, feedback and
 * rating. Each test signs in through home() and opens its screen with ProfilesTest.open. What the
 * app sends is checked in portal.Portal's store, or as the intents it starts, read from the
 * activity's shadow. installApp registers handler activities in Robolectric's package manager
 * beforehand, so an alarm or link intent has an activity that accepts it. switchTo follows a
 * language change through Splash to a new Home, which then takes the old Home's place for the rest
 * of the test.
 */
package com.obnomex.schoolediary;

import static com.obnomex.schoolediary.ProfilesTest.open;
import static com.obnomex.schoolediary.ProfilesTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.AlarmClock;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Activities.Home;
import com.obnomex.schoolediary.Activities.Splash;
import com.obnomex.schoolediary.Fragments.ChangeLanguage;
import com.obnomex.schoolediary.Fragments.ContactUs;
import com.obnomex.schoolediary.Fragments.Feedback;
import com.obnomex.schoolediary.Fragments.RateUs;
import com.obnomex.schoolediary.Fragments.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

/** Settings, language, contact details, feedback and rating. */
public class SettingsTest extends AppTest {

    /**
     * The store's list of records under this key, cast without a check.
     */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> stored(String key) {
        return (List<Map<String, Object>>) portal.Portal.store().get(key);
    }

    /** An app on the device that handles this action (and scheme), as a clock app or a browser would. */
    static void installApp(String pkg, String action, String scheme) {
        // The handler is named after its package, for example "org.example.clock.Main".
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        IntentFilter f = new IntentFilter(action);
        // The default category is required, because implicit intents passed to startActivity carry
        // it and a filter without it does not match them.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        // A null scheme leaves the filter with no data part, as for the alarm action.
        if (scheme != null) f.addDataScheme(scheme);
        // The activity is added before its filter, which is then attached to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, f);
    }

    static Activity home(String who) throws Exception {
        Activity home = signIn(who);
        // Waits until Home's first fragment has a view, which open relies on.
        waitFor(() -> shown(home) != null && shown(home).getView() != null);
        return home;
    }

    @Test
    public void notificationCategoryToggleIsStored() throws Exception {
        Activity home = home(STUDENT);
        Settings s = open(home, R.id.btOptionSettings, Settings.class);
        RecyclerView rv = s.getView().findViewById(R.id.rvSetting);
        // Waits for the list rows to load from the portal.
        waitFor(() -> texts(rv).contains("Bus drop"));
        assertTrue(texts(s.getView()).containsAll(java.util.Arrays.asList("Bus pickup", "Notice board", "Current app version 1.5.5")));
        Switch sw = ProfilesTest.row(rv, "Bus drop").findViewById(R.id.switchBtn);
        // The category starts switched on.
        assertTrue(sw.isChecked());
        sw.performClick();
        // Waits for the toggle to reach the store, since the switch sends it to the portal.
        waitFor(() -> portal.Portal.store().get("notification_settings").toString().contains("Bus drop=0"));
        // The student's record now holds 0 for the toggled category and 1 for the others.
        assertEquals("{Bus pickup=1, Bus drop=0, Notice board=1}", ((Map<?, ?>) portal.Portal.store().get("notification_settings")).get(STUDENT).toString());
    }

    @Test
    public void busReminderTimeIsStoredAndSetOnTheClock() throws Exception {
        // A clock handler is registered first, so the alarm intent resolves.
        installApp("org.example.clock", AlarmClock.ACTION_SET_ALARM, null);
        Activity home = home(STUDENT);
        Settings s = open(home, R.id.btOptionSettings, Settings.class);
        // Waits for the stored drop time, which shows that the reminders have been loaded.
        waitFor(() -> shows(s, "1:45 PM"));
        s.getView().findViewById(R.id.llPick).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets 6:50 in 24-hour form, which is stored as the text "6:50 AM".
        picker.updateTime(6, 50);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The alarm intent is started only after the confirm, so it is waited for.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent alarm = shadowOf(home).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
        assertEquals(6, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(50, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        assertEquals("Pickup Reminder", alarm.getStringExtra(AlarmClock.EXTRA_MESSAGE));
        // Only the pickup time changes; the drop time keeps its earlier value.
        assertEquals("{bus_reminder_pickup_time=6:50 AM, bus_reminder_drop_time=1:45 PM}",
                ((Map<?, ?>) portal.Portal.store().get("bus_reminders")).get(STUDENT).toString());
    }

    @Test
    public void teachersGetNoBusReminders() throws Exception {
        Activity home = home(SUBJECT_TEACHER);
        Settings s = open(home, R.id.btOptionSettings, Settings.class);
        waitFor(() -> shows(s, "Notice board"));
        assertEquals(android.view.View.GONE, s.getView().findViewById(R.id.llReminder).getVisibility());
    }

    /** Picks a language; the app restarts through Splash and Home shows its texts in it. */
    static Activity switchTo(Activity home, int row) throws Exception {
        ChangeLanguage c = open(home, R.id.btChangeLanguage, ChangeLanguage.class);
        RecyclerView rv = c.getView().findViewById(R.id.rv);
        // row is the language's position in the list; for example, 2 gives the "hi" language in
        // the test below.
        rv.getChildAt(row).performClick();
        c.getView().findViewById(R.id.continueBtn).performClick();
        Activity splash = next(home);
        assertTrue(splash instanceof Splash);
        // The old Home is finishing and must not be used after this.
        assertTrue(home.isFinishing());
        // Moves the virtual clock 3.1 s so Splash hands over to the next screen.
        advance(3100);
        Activity again = follow(splash);
        assertTrue(again instanceof Home);
        // The new Home is returned only once its first fragment has a view.
        waitFor(() -> shown(again) != null && shown(again).getView() != null);
        return again;
    }

    static String title(Activity home) {
        return ((TextView) home.findViewById(R.id.tvActionBarText)).getText().toString();
    }

    @Test
    public void languageChangesToHindiBengaliAndBackToEnglish() throws Exception {
        // Each switch returns a new Home, so home is reassigned every time.
        Activity home = switchTo(home(STUDENT), 2);
        assertEquals("hi", com.obnomex.schoolediary.Utils.Constants.appData.getAppLanguage());
        assertEquals("होम", title(home));
        assertTrue(texts(shown(home).getView()).contains("बस ट्रैकिंग"));
        home = switchTo(home, 1);
        assertEquals("হোম", title(home));
        assertTrue(texts(shown(home).getView()).contains("বাস ট্র্যাকিং"));
        home = switchTo(home, 0);
        assertEquals("Home", title(home));
        assertTrue(texts(shown(home).getView()).contains("Bus Tracking"));
    }

    @Test
    public void contactDetailsVisitingHoursAndSocialLinks() throws Exception {
        // Two https handlers are registered: a browser for the social link, and the package that
        // the messaging link is sent to.
        installApp("org.example.browser", Intent.ACTION_VIEW, "https");
        installApp("com.whatsapp", Intent.ACTION_VIEW, "https");
        Activity home = home(CLASS_TEACHER);
        ContactUs c = open(home, R.id.btDrawerContactUs, ContactUs.class);
        // Waits for the address, then checks the rest of the texts.
        waitFor(() -> shows(c, "12 Hill Road, Beltola, Guwahati 781028"));
        assertTrue(texts(c.getView()).containsAll(java.util.Arrays.asList("Green Valley School", "0361-2220011", "office@greenvalley.example.org",
                "https://greenvalley.example.org", "Office open on working days, 9 AM to 3 PM.", "Principal", "Monday to Friday", "11:00 AM - 12:00 PM", "Class teachers")));
        c.getView().findViewById(R.id.llFb).performClick();
        // The social link opens through the generic https handler.
        assertEquals("https://www.facebook.com/greenvalley.example", shadowOf(home).getNextStartedActivity().getDataString());
        c.getView().findViewById(R.id.llWhatsApp).performClick();
        Intent wa = shadowOf(home).getNextStartedActivity();
        // The messaging link names its target package directly.
        assertEquals("com.whatsapp", wa.getPackage());
        assertEquals("https://api.whatsapp.com/send?phone=919876500999&text=", wa.getDataString());
        c.getView().findViewById(R.id.llTwitter).performClick(); // the school has none
        assertEquals("No link found!", ShadowToast.getTextOfLatestToast());
        // Nothing was started for the missing link.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void feedbackWithAPhotoFromTheGallery() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage permission is granted first, so the picker starts without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity home = home(STUDENT);
        Feedback f = open(home, R.id.btDrawerFeedback, Feedback.class);
        type(home, R.id.etSubject, "Bus timing");
        type(home, R.id.etDetails, "Please start the bus 5 minutes later & keep the route.");
        f.getView().findViewById(R.id.tvAddImage).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Choose from Library
        // peek keeps the intent in the queue, and its request is needed later to deliver the
        // result.
        Intent pick = shadowOf(home).peekNextStartedActivityForResult().intent;
        // The started intent is a chooser that wraps a GET_CONTENT request.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // A one-colour 40 by 30 image is encoded as PNG and registered as the content behind the
        // URI, so the app can read it.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        // Delivers the picked URI as the result of that exact request.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        f.getView().findViewById(R.id.tvSubmit).performClick();
        waitFor(() -> "Feedback successfully send!".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> sent = stored("feedbacks").get(0);
        assertEquals("Bus timing", sent.get("subject"));
        assertEquals("Please start the bus 5 minutes later & keep the route.", sent.get("description"));
        // Exactly one image, named "image" plus two digits, two digits, four digits and a time,
        // ending in ".jpg", together with its byte count.
        assertTrue(sent.get("images").toString().matches("\\[\\{file_name=image\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d\\.jpg, bytes=\\d+}]"));
        // The form is cleared after a send.
        assertEquals("", ((TextView) home.findViewById(R.id.etSubject)).getText().toString());
        // the next feedback, with no photo shown, goes without one
        type(home, R.id.etSubject, "Water cooler");
        // The second feedback is typed into the same form, and no image is added this time.
        type(home, R.id.etDetails, "The cooler on the first floor leaks.");
        // Old toasts are cleared, so the wait sees the second send's toast rather than the first.
        ShadowToast.reset();
        f.getView().findViewById(R.id.tvSubmit).performClick();
        waitFor(() -> "Feedback successfully send!".equals(ShadowToast.getTextOfLatestToast()));
        // The second record is stored with an empty image list.
        assertEquals("Water cooler []", stored("feedbacks").get(1).get("subject") + " " + stored("feedbacks").get(1).get("images"));
    }

    @Test
    public void feedbackNeedsDetails() throws Exception {
        Activity home = home(SUBJECT_TEACHER);
        Feedback f = open(home, R.id.btDrawerFeedback, Feedback.class);
        type(home, R.id.etSubject, "Timetable");
        f.getView().findViewById(R.id.tvSubmit).performClick();
        // Details are checked on submit, and the send is refused before any request goes out.
        assertEquals("Details can not be left blank!", ShadowToast.getTextOfLatestToast());
        // No feedback request reached the portal.
        assertNull(portal.Portal.sent("add-edit-feedback"));
    }

    @Test
    public void ratingIsSentAndStored() throws Exception {
        Activity home = home(STUDENT);
        RateUs r = open(home, R.id.btDrawerRateUs, RateUs.class);
        ((RatingBar) r.getView().findViewById(R.id.rbRating)).setRating(4f);
        type(home, R.id.etDes, "Easy to use");
        r.getView().findViewById(R.id.btSubmit).performClick();
        waitFor(() -> !stored("app_ratings").isEmpty());
        // The rating is stored as the float 4.0, with the user and session added.
        assertEquals("{user=GVS1001, session=S2627, rating=4.0, comment=Easy to use}", stored("app_ratings").get(0).toString());
    }

    @Test
    public void ratingNeedsStarsThenAComment() throws Exception {
        Activity home = home(CLASS_TEACHER);
        RateUs r = open(home, R.id.btDrawerRateUs, RateUs.class);
        type(home, R.id.etDes, "Fine");
        r.getView().findViewById(R.id.btSubmit).performClick();
        // With no stars the rating is refused first, even though a comment is given.
        assertEquals("Please select your rating!", ShadowToast.getTextOfLatestToast());
        ((RatingBar) r.getView().findViewById(R.id.rbRating)).setRating(3f);
        // The stars are now set, but the comment is emptied.
        type(home, R.id.etDes, "");
        r.getView().findViewById(R.id.btSubmit).performClick();
        assertEquals("Rating description can not be left blank!", ShadowToast.getTextOfLatestToast());
        // Neither refusal sent a request.
        assertNull(portal.Portal.sent("add-app-rating"));
    }
}
