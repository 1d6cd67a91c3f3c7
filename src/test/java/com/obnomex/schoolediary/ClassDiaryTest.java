/*
 * Robolectric tests that drive the class diary screens inside the Home activity while signed in as
 * a student, a subject teacher or a class teacher. Each test checks what the screens show and what
 * the Portal store holds. The static helpers tap views, wait for fragments and lists to fill, and
 * play back activities Home starts for a result, so the filter, student picker and gallery flows
 * run end to end. Assertions read rows' texts and the latest toast or dialog, then entries fetched
 * back from the "class_diary" table or the recorded requests. Dates are built relative to today so
 * the seeded entries line up on any day.
 */
package com.obnomex.schoolediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.schoolediary.Activities.AttachmentPhotoViewer;
import com.obnomex.schoolediary.Fragments.CTComments;
import com.obnomex.schoolediary.Fragments.ClassDiary;
import com.obnomex.schoolediary.Fragments.ClassDiaryDetails;
import com.obnomex.schoolediary.Fragments.CreateClassDiary;
import com.obnomex.schoolediary.Fragments.PinnedMessages;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import portal.Portal;

/** Class diary: the list, its filter, details, likes, comments, pins, attachments, writing and the class teacher's approvals. */
public class ClassDiaryTest extends AppTest {

    // ---- support ----

    /** Taps a drawer item or tile and waits for the screen it opens. */
    static Fragment open(Activity home, View tap, Class<? extends Fragment> screen) {
        // The clock moves 300 ms before waiting so delayed fragment work can run. The result is
        // whatever shown(home) returns once it is an instance of screen, which lets callers cast
        // it safely.
        tap.performClick();
        advance(300);
        waitFor(() -> screen.isInstance(shown(home)));
        return shown(home);
    }

    /**
     * Waits until the adapter holds exactly count items and at least one child is laid out. A
     * wrong count keeps it waiting. Returning before any child exists would leave row() with
     * nothing to search.
     */
    static RecyclerView rows(View root, int id, int count) {
        RecyclerView rv = root.findViewById(id);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == count && rv.getChildCount() > 0);
        return rv;
    }

    /** The on-screen row showing these texts. */
    static View row(RecyclerView rv, String... text) {
        // A row matches when its texts contain every given text, and the first match wins. Callers
        // pass a date plus a class such as "V-A" when a date alone is not unique. Only laid-out
        // children are searched, so rows scrolled off screen are never found.
        for (int i = 0; i < rv.getChildCount(); i++) if (texts(rv.getChildAt(i)).containsAll(Arrays.asList(text))) return rv.getChildAt(i);
        throw new AssertionError("no row with " + Arrays.asList(text) + " in " + texts(rv));
    }

    /**
     * The tap goes to the row's card view rather than the row itself, and the screen waited for is
     * the entry's details.
     */
    static Fragment openEntry(Activity home, RecyclerView rv, String... text) {
        return open(home, row(rv, text).findViewById(R.id.card), ClassDiaryDetails.class);
    }

    /** Waits while the clock runs, for what needs layout passes (spinner selections). */
    static void waitLaidOut(java.util.function.BooleanSupplier condition) {
        // Each poll moves the clock 20 ms first, so spinner selection callbacks and layout passes
        // get a chance to happen between checks.
        waitFor(() -> {
            advance(20);
            return condition.getAsBoolean();
        });
    }

    /**
     * The wait ends only when the adapter's count equals count exactly. This is how the tests
     * notice that a spinner's choices have loaded.
     */
    static Spinner spinner(View form, int id, int count) {
        Spinner s = form.findViewById(id);
        waitLaidOut(() -> s.getAdapter() != null && s.getAdapter().getCount() == count);
        return s;
    }

    /** Picks the class and subject rows; the subject is read off the spinner's shown row. */
    static void chooseClassAndSubject(View form, int classRow, int classes, int subjectRow) {
        // The subject spinner is waited for at 4 items only after a class has been selected.
        select(spinner(form, R.id.spinClass, classes), classRow);
        Spinner subjects = spinner(form, R.id.spinSubject, 4);
        select(subjects, subjectRow);
        // Waits until the selection is both laid out and at the wanted position. The final 100 ms
        // lets the selection listener finish before the form is filled.
        waitLaidOut(() -> subjects.getSelectedView() != null && subjectRow == subjects.getSelectedItemPosition());
        advance(100);
    }

    /** Recipients: taps "add recipients" once the class's students are in, ticks these and comes back. */
    static void chooseStudents(Activity home, View form, String... names) throws Exception {
        // A one-element array is used because the lambda below can only capture effectively final
        // locals. The tap repeats on every poll until Home records a start for a result.
        ShadowActivity.IntentForResult[] started = {null};
        waitLaidOut(() -> {
            form.findViewById(R.id.tvAddRecipients).performClick();
            return (started[0] = nextForResult(home)) != null;
        });
        // The picker is built as a real activity from the recorded intent. Its student list is
        // expected to hold exactly 2 rows.
        Activity picker = startedForResult(started[0]);
        RecyclerView rv = rows(picker.getWindow().getDecorView(), R.id.rvStdList, 2);
        // Any name that is not in the list fails through row's AssertionError.
        for (String n : names) row(rv, n).findViewById(R.id.cbSelectStudent).performClick();
        // fabDone must finish the picker, because returnResult asserts that the activity is
        // finishing.
        picker.findViewById(R.id.fabDone).performClick();
        returnResult(home, picker);
    }

    /**
     * Sets only the topic and details fields. Chapter and page are typed by the tests that need
     * them.
     */
    static void fill(View form, String topic, String details) {
        ((TextView) form.findViewById(R.id.etTopic)).setText(topic);
        ((TextView) form.findViewById(R.id.etDes)).setText(details);
    }

    /**
     * Polls the texts under v until one equals text exactly.
     */
    static void waitText(View v, String text) {
        waitFor(() -> texts(v).contains(text));
    }

    /**
     * Only the latest toast is compared, and its text must match in full.
     */
    static void waitToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A finger drag up the list, slow enough not to fling. */
    static void dragUp(RecyclerView rv) {
        // For a list 1000 px tall, the finger goes down at y 800 and moves to y 200 one second
        // later, then lifts after two seconds. The events go straight to the list. Idling the main
        // looper then runs work the scroll posted, such as loading the next page.
        long t = SystemClock.uptimeMillis();
        float x = rv.getWidth() / 2f;
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, rv.getHeight() * 0.8f, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, rv.getHeight() * 0.2f, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, rv.getHeight() * 0.2f, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The next screen Home started for a result (plain starts from signing in, kept in the same record, are skipped). */
    static ShadowActivity.IntentForResult nextForResult(Activity home) {
        ShadowActivity.IntentForResult r;
        // Each call takes entries off the shadow's queue, so calling it again returns a later
        // start. Entries with a negative request code are skipped. It returns null once the queue
        // is empty.
        do r = shadowOf(home).getNextStartedActivityForResult(); while (r != null && r.requestCode < 0);
        return r;
    }

    @SuppressWarnings("unchecked")
    static Activity startedForResult(ShadowActivity.IntentForResult r) throws Exception {
        assertNotNull(r);
        // The activity class is resolved by name from the intent's component. setup() runs create,
        // start and resume, and visible() attaches the window so taps and layout work.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(r.intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, r.intent).setup().visible().get();
    }

    static void returnResult(Activity home, Activity from) {
        // The picked activity must already be finishing. Its original intent, result code and
        // result data are then handed to Home as an activity result.
        assertTrue(from.isFinishing());
        shadowOf(home).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    static void pickDate(LocalDate day) {
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so LocalDate's month 3 is passed as 2. The dialog is
        // the latest one shown, so pickDate must come right after the tap that opens it.
        d.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(10);
    }

    /** Types into the comment dialog and taps OK (the app acts 240 ms later). */
    static void writeInDialog(String text) {
        // Uses whatever dialog was shown last, so the tap that opens the comment dialog must come
        // just before this call.
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.etComment)).setText(text);
        d.findViewById(R.id.btOk).performClick();
        // Moving the clock 300 ms covers the 240 ms delay with room to spare.
        advance(300);
    }

    /** A seeded entry's date (the seed writes "{today-3}") as the lists show it. */
    static String day(int fromToday) {
        // The default pattern gives a two-digit day, an English short month name and the year.
        // Locale.ENGLISH keeps the month name the same whatever the JVM's default locale is.
        return day(fromToday, "dd MMM yyyy");
    }

    static String day(int fromToday, String pattern) {
        // Seeded entries are only ever checked against this string, never against fixed dates. The
        // pattern lets the same day appear in list form ("dd MMM yyyy") or in request form
        // ("yyyy-MM-dd").
        return LocalDate.now().plusDays(fromToday).format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH));
    }

    static Map<String, Object> entry(String id) {
        // Reads an entry's stored map by its id. subjectTeacherDeletesAPendingEntry expects null
        // once that entry is deleted.
        return Portal.find("class_diary", "id", id);
    }

    @SuppressWarnings("unchecked")
    static List<Object> field(String id, String key) {
        // A missing key yields a new empty list, so checks such as contains("101") work before any
        // like, pin or comment has been stored.
        return (List<Object>) entry(id).getOrDefault(key, new java.util.ArrayList<>());
    }

    static Fragment diary(Activity home) {
        // The diary is reached through the drawer button on Home.
        return open(home, home.findViewById(R.id.btDrawerClassDiary), ClassDiary.class);
    }

    static void select(Spinner s, int pos) {
        // The 100 ms advance lets the selection listener run before the next step reads the form.
        s.setSelection(pos);
        advance(100);
    }

    // ---- jobs ----

    @Test
    public void studentReadsListPageByPage() throws Exception {
        Activity home = signIn(STUDENT);
        // The first page shows 5 entries.
        RecyclerView rv = rows(diary(home).getView(), R.id.rvClassDiary, 5);
        assertTrue(texts(rv).containsAll(Arrays.asList(day(-3), "English", "Meera Nair")));
        dragUp(rv);
        // Dragging loads page 2, which adds exactly one entry.
        waitFor(() -> rv.getAdapter().getItemCount() == 6);
        // The page number is read from the most recent list request's query.
        assertEquals("2", lastQuery("get-all-classdiary", "page"));
        // page 2 was the last: another drag asks for nothing more
        dragUp(rv);
        advance(500);
        // The page stays "2", which means the second drag sent no third-page request.
        assertEquals("2", lastQuery("get-all-classdiary", "page"));
        // pending entries (7) and one meant for another student (10) are not listed
        assertFalse(texts(rv).contains(day(-5)));
        assertFalse(texts(rv).contains(day(-2)));
    }

    @SuppressWarnings("unchecked")
    static String lastQuery(String name, String key) {
        // Walks the recorded requests from newest to oldest and returns the first one whose path
        // ends in "/" plus name. Matching on the whole last segment keeps a name from matching a
        // longer one it ends with. It returns null when no such request exists.
        List<Object> l = (List<Object>) Portal.store().get("requests");
        for (int i = l.size() - 1; i >= 0; i--) {
            Map<String, Object> m = (Map<String, Object>) l.get(i);
            if (m.get("path").toString().endsWith("/" + name)) return ((Map<String, String>) m.get("query")).get(key);
        }
        return null;
    }

    @Test
    public void classTeacherFiltersByClassSubjectAndDate() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        Fragment list = diary(home);
        RecyclerView rv = rows(list.getView(), R.id.rvClassDiary, 5);
        list.getView().findViewById(R.id.filterBtn).performClick();
        // The filter is its own activity, started for a result and played back here.
        Activity filter = startedForResult(nextForResult(home));
        View root = filter.getWindow().getDecorView();
        RecyclerView classes = rows(root, R.id.classesRv, 2);
        // Each class and subject chip is tapped on its inner text view.
        row(classes, "V-A").findViewById(R.id.tv).performClick();
        RecyclerView subjects = rows(root, R.id.subjectRv, 3); // the class diary's, not homework's
        row(subjects, "Science").findViewById(R.id.tv).performClick();
        filter.findViewById(R.id.dateTv).performClick();
        // The date chosen is 8 days before today.
        pickDate(LocalDate.now().minusDays(8));
        filter.findViewById(R.id.applyFilterBtn).performClick();
        returnResult(home, filter);
        // Only one entry matches the class, subject and date together.
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        // The request carries the date in ISO form, while the list shows it as "dd MMM yyyy".
        assertEquals(day(-8, "yyyy-MM-dd"), Portal.sent("get-all-classdiary").get("filter_date"));
        assertTrue(texts(rv).containsAll(Arrays.asList(day(-8), "Science", "V-A")));
    }

    @Test
    public void studentLikesAndUnlikesFromTheList() throws Exception {
        Activity home = signIn(STUDENT);
        RecyclerView rv = rows(diary(home).getView(), R.id.rvClassDiary, 5);
        // The student's id is stored as "101" in the entry's likes.
        row(rv, day(-3)).findViewById(R.id.ivLike).performClick();
        waitFor(() -> field("1", "likes").contains("101"));
        row(rv, day(-3)).findViewById(R.id.ivLike).performClick();
        waitFor(() -> !field("1", "likes").contains("101"));
        // The second tap removes only the student's own like, so the seeded like from "102" stays.
        assertEquals(Arrays.asList("102"), field("1", "likes"));
    }

    @Test
    public void studentOpensEntryAndItIsMarkedSeen() throws Exception {
        Activity home = signIn(STUDENT);
        RecyclerView rv = rows(diary(home).getView(), R.id.rvClassDiary, 5);
        // The seen mark is hidden before the student has opened the entry.
        assertFalse(row(rv, day(-3)).findViewById(R.id.isSeenIv).isShown());
        Fragment details = openEntry(home, rv, day(-3));
        waitText(details.getView(), "Read pages 21 to 23 and underline every noun.");
        assertTrue(texts(details.getView()).containsAll(Arrays.asList("Nouns and pronouns", "Chapter: 3", "Page No: 21", "Meera Nair")));
        // Opening the details is enough to add the student to the entry's seen list.
        assertTrue(field("1", "seen").contains("101"));
        home.onBackPressed();
        advance(100);
        // The list row shows the seen mark once Home returns to the list.
        waitFor(() -> row(rv, day(-3)).findViewById(R.id.isSeenIv).isShown());
    }

    @Test
    public void studentLikesInTheDetails() throws Exception {
        Activity home = signIn(STUDENT);
        Fragment details = openEntry(home, rows(diary(home).getView(), R.id.rvClassDiary, 5), day(-3));
        TextView likes = details.getView().findViewById(R.id.tvLike);
        // The count starts at the one seeded like and becomes 2 after the student's tap.
        waitFor(() -> "1".equals(likes.getText().toString()));
        details.getView().findViewById(R.id.likeLayout).performClick();
        waitFor(() -> "2".equals(likes.getText().toString()));
        assertTrue(field("1", "likes").contains("101"));
    }

    @Test
    public void teacherTappingLikeSeesWhoLikedAndSaw() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        Fragment details = openEntry(home, rows(diary(home).getView(), R.id.rvClassDiary, 5), day(-3));
        waitText(details.getView(), "Read pages 21 to 23 and underline every noun.");
        // For a teacher, the tap opens a dialog of who liked and who saw the entry instead of
        // adding a like.
        details.getView().findViewById(R.id.likeLayout).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Diya Patel"));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Aarav Sharma"));
        // The teacher's tap leaves the stored likes unchanged.
        assertEquals(Arrays.asList("102"), field("1", "likes"));
    }

    @Test
    public void studentComments() throws Exception {
        Activity home = signIn(STUDENT);
        Fragment details = openEntry(home, rows(diary(home).getView(), R.id.rvClassDiary, 5), day(-3));
        waitText(details.getView(), "Read pages 21 to 23 and underline every noun.");
        details.getView().findViewById(R.id.commentLayout).performClick();
        writeInDialog("Is page 23 needed too?");
        // The comment count on the details screen rises to 1.
        waitFor(() -> "1".equals(((TextView) details.getView().findViewById(R.id.tvComment)).getText().toString()));
        assertEquals("Is page 23 needed too?", ((Map<?, ?>) field("1", "comments").get(0)).get("text"));
    }

    @Test
    public void studentEditsOwnComment() throws Exception {
        Activity home = signIn(STUDENT);
        // The entry from six days ago already carries one comment by this student.
        Fragment details = openEntry(home, rows(diary(home).getView(), R.id.rvClassDiary, 5), day(-6));
        waitText(details.getView(), "Halves, thirds and quarters with paper folding.");
        Fragment thread = open(home, details.getView().findViewById(R.id.commentLayout), CTComments.class);
        RecyclerView rv = rows(thread.getView(), R.id.rvComments, 1);
        row(rv, "Do we need coloured paper?").findViewById(R.id.btEdit).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.etComment)).setText("Do we need coloured paper & glue?");
        d.findViewById(R.id.btOk).performClick();
        // The edit replaces the text of comment 0 rather than adding a new comment.
        waitFor(() -> "Do we need coloured paper & glue?".equals(((Map<?, ?>) field("2", "comments").get(0)).get("text")));
        waitText(rv, "Do we need coloured paper & glue?");
    }

    @Test
    public void classTeacherRepliesToAComment() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        Fragment details = openEntry(home, rows(diary(home).getView(), R.id.rvClassDiary, 5), day(-6));
        waitText(details.getView(), "Halves, thirds and quarters with paper folding.");
        Fragment thread = open(home, details.getView().findViewById(R.id.commentLayout), CTComments.class);
        RecyclerView rv = rows(thread.getView(), R.id.rvComments, 1);
        row(rv, "Do we need coloured paper?").findViewById(R.id.btReply).performClick();
        writeInDialog("Yes, two sheets.");
        // The reply is stored in the "reply" list of the first comment, which holds exactly one
        // item afterward.
        waitFor(() -> !field("2", "comments").isEmpty() && ((List<?>) ((Map<?, ?>) field("2", "comments").get(0)).get("reply")).size() == 1);
        waitText(rv, "Yes, two sheets.");
        // "cid" is sent as "1", the id of the comment being answered.
        assertEquals("1", Portal.sent("reply-classdiary-comment").get("cid"));
    }

    @Test
    public void studentPinsAnEntryItShowsInPinnedMessagesAndUnpins() throws Exception {
        Activity home = signIn(STUDENT);
        RecyclerView list = rows(diary(home).getView(), R.id.rvClassDiary, 5);
        dragUp(list); // page 2
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        // The entry from fifteen days ago is on page 2, so it can only be opened after the drag.
        Fragment details = openEntry(home, list, day(-15));
        waitText(details.getView(), "Evaporation, condensation and rain.");
        details.getView().findViewById(R.id.layoutPin).performClick();
        // The pin is stored under the STUDENT value from the sign-in.
        waitFor(() -> field("6", "pins").contains(STUDENT));
        home.findViewById(R.id.btEnd).performClick();
        Fragment pinned = open(home, home.findViewById(R.id.btOptionsPinnedMessages), PinnedMessages.class);
        ((ViewPager) pinned.getView().findViewById(R.id.pager)).setCurrentItem(2);
        advance(100);
        RecyclerView rv = rows(pinned.getView(), R.id.rvPinnedClassDiary, 1);
        assertTrue(texts(rv).containsAll(Arrays.asList("Science", "Rohan Das")));
        // The entry opens from the pinned list into the same details screen, where tapping the pin
        // again removes it.
        Fragment again = openEntry(home, rv, day(-15));
        waitText(again.getView(), "Evaporation, condensation and rain.");
        again.getView().findViewById(R.id.layoutPin).performClick();
        waitFor(() -> !field("6", "pins").contains(STUDENT));
    }

    @Test
    public void studentViewsImageAndDownloadsPdf() throws Exception {
        Activity home = signIn(STUDENT);
        Fragment details = openEntry(home, rows(diary(home).getView(), R.id.rvClassDiary, 5), day(-3));
        RecyclerView files = rows(details.getView(), R.id.rvAttachments, 2);
        // Tapping the image row starts the viewer as a plain start rather than a start for a
        // result. Its "list" extra holds the one image.
        row(files, "Leaf diagram").performClick();
        Intent viewer = shadowOf(home).getNextStartedActivity();
        assertEquals(AttachmentPhotoViewer.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, ((List<?>) viewer.getSerializableExtra("list")).size());
        // Write permission is granted before the tap, so the download runs with the permission
        // present.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(files, "Worksheet").findViewById(R.id.btDownload).performClick();
        DownloadManager dm = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        // The first request queued with DownloadManager carries the file's URL.
        Uri uri = shadowOf(shadowOf(dm).getRequest(0)).getUri();
        assertEquals("https://portal.example/files/classdiary/worksheet.pdf", uri.toString());
        // Opens that URL and reads its first four bytes, which must be the PDF signature.
        try (InputStream in = new URL(uri.toString()).openStream()) {
            byte[] b = new byte[4];
            assertEquals(4, in.read(b));
            assertEquals("%PDF", new String(b, "ISO-8859-1"));
        }
    }

    @Test
    public void subjectTeacherCreatesAnEntryWithStudentsAndAFile() throws Exception {
        Activity home = signIn(SUBJECT_TEACHER);
        home.findViewById(R.id.llCd).performClick();
        // Taps OK on the dialog the tile opens; CreateClassDiary appears after that.
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
        waitFor(() -> shown(home) instanceof CreateClassDiary);
        View form = shown(home).getView();
        // Chooses class row 1 of 3 and subject row 2.
        chooseClassAndSubject(form, 1, 3, 2);
        fill(form, "Long division", "Divide 3-digit numbers by 1-digit numbers.");
        ((TextView) form.findViewById(R.id.etChapter)).setText("9");
        ((TextView) form.findViewById(R.id.etPage)).setText("81");
        chooseStudents(home, form, "Aarav Sharma");
        // the picker hands back a PDF (a picked image goes through BitmapFactory.decodeFile, which on
        // JDK 17 needs java.io opened to Robolectric)
        File pdf = new File(home.getFilesDir(), "division-notes.pdf");
        // Writes a tiny PDF whose first bytes are "%PDF-1.4". The test checks those same bytes
        // after the upload.
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write("%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n".getBytes("ISO-8859-1"));
        }
        // Registers FileProvider so getUriForFile can build a content URI under the package-name
        // authority.
        Robolectric.setupContentProvider(FileProvider.class);
        // The attachment area starts with one tile, the add tile.
        RecyclerView tiles = rows(form, R.id.rv, 1);
        tiles.getChildAt(0).findViewById(R.id.overlayIv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.galleryTv).performClick();
        // The gallery tap starts an ACTION_GET_CONTENT intent for a result.
        Intent gallery = nextForResult(home).intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        Uri picked = FileProvider.getUriForFile(home, home.getPackageName(), pdf);
        // the provider answers the name and size; the stream is handed over directly (closing a
        // provider's descriptor needs the same opening)
        shadowOf(home.getContentResolver()).registerInputStream(picked, new java.io.FileInputStream(pdf));
        // Delivers the picked URI to Home as if the gallery had returned it.
        shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        // A second tile shows that the file was accepted.
        waitFor(() -> tiles.getAdapter().getItemCount() == 2);
        form.findViewById(R.id.tvSubmit).performClick();
        waitToast("Class Diary successfully published!");
        Map<String, Object> e = Portal.find("class_diary", "topic", "Long division");
        // Stored values: class "V-A", subject "2", chapter "9", page "81", not a draft and not
        // approved, and one student stored as "5101".
        assertEquals(Arrays.asList("V-A", "2", "9", "81", "0", "0", Arrays.asList("5101")),
                Arrays.asList(e.get("class_code"), e.get("subject_id"), e.get("chapter_no"), e.get("page_no"), e.get("is_draft"), e.get("approved"), e.get("students")));
        Map<?, ?> doc = (Map<?, ?>) ((List<?>) e.get("documents")).get(0);
        // The picked file name is split into "division-notes" and ".pdf".
        assertEquals(Arrays.asList("division-notes", ".pdf"), Arrays.asList(doc.get("oname"), doc.get("ext")));
        try (InputStream in = new URL(doc.get("file_url").toString()).openStream()) { // served as uploaded
            byte[] b = new byte[8];
            assertEquals(8, in.read(b));
            assertEquals("%PDF-1.4", new String(b, "ISO-8859-1"));
        }
        // A new entry is dated today in ISO form.
        assertEquals(java.time.LocalDate.now().toString(), e.get("date"));
    }

    @Test
    public void classTeacherSavesADraftForTheWholeClass() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        Fragment list = diary(home);
        rows(list.getView(), R.id.rvClassDiary, 5);
        Fragment create = open(home, list.getView().findViewById(R.id.fabCd), CreateClassDiary.class);
        chooseClassAndSubject(create.getView(), 1, 3, 1);
        fill(create.getView(), "Spelling test", "Words from chapter 3.");
        chooseStudents(home, create.getView(), "Aarav Sharma", "Diya Patel");
        create.getView().findViewById(R.id.tvSaveAsDraft).performClick();
        waitToast("Class Diary successfully save as draft!");
        Map<String, Object> e = Portal.find("class_diary", "topic", "Spelling test");
        // A class teacher's draft is stored with is_draft and approved both "1", and the two
        // students as "5101" and "5102".
        assertEquals(Arrays.asList("1", "1", Arrays.asList("5101", "5102")), Arrays.asList(e.get("is_draft"), e.get("approved"), e.get("students")));
    }

    @Test
    public void formChecksComeBeforeAnythingIsSent() throws Exception {
        Activity home = signIn(SUBJECT_TEACHER);
        Fragment list = diary(home);
        rows(list.getView(), R.id.rvClassDiary, 5);
        View form = open(home, list.getView().findViewById(R.id.fabCd), CreateClassDiary.class).getView();
        // Before a class is chosen, the subject spinner holds a single item.
        spinner(form, R.id.spinSubject, 1);
        form.findViewById(R.id.tvSubmit).performClick();
        // The checks run in order: topic, then subject, then details, then recipients. Each submit
        // shows only the first failing message.
        assertEquals("Topic can not be left blank!", ShadowToast.getTextOfLatestToast());
        ((TextView) form.findViewById(R.id.etTopic)).setText("Decimals");
        form.findViewById(R.id.tvSubmit).performClick();
        assertEquals(home.getString(R.string.pleaseSelectSubject), ShadowToast.getTextOfLatestToast());
        chooseClassAndSubject(form, 1, 3, 2);
        form.findViewById(R.id.tvSubmit).performClick();
        assertEquals("Details can not be left blank!", ShadowToast.getTextOfLatestToast());
        ((TextView) form.findViewById(R.id.etDes)).setText("Tenths and hundredths.");
        form.findViewById(R.id.tvSubmit).performClick();
        assertEquals("Please add recipients!", ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.tvAddRecipients).performClick();
        // Across all these failed submits, no add-classdiary request was sent.
        assertNull(Portal.sent("add-classdiary"));
    }

    @Test
    public void subjectTeacherEditsAPendingEntry() throws Exception {
        Activity home = signIn(SUBJECT_TEACHER);
        // The short "dd MMM" pattern plus "V-A" picks the pending entry's row out of the list.
        Fragment details = openEntry(home, rows(diary(home).getView(), R.id.rvClassDiary, 5), day(-2, "dd MMM"), "V-A");
        waitText(details.getView(), "Which things does a magnet pull?");
        // The status reads pending because entry 7 has not been approved.
        assertEquals(home.getString(R.string.pending), ((TextView) details.getView().findViewById(R.id.tvClassDiaryStatus)).getText().toString());
        View form = open(home, details.getView().findViewById(R.id.btEdit), CreateClassDiary.class).getView();
        waitFor(() -> "Which things does a magnet pull?".equals(((TextView) form.findViewById(R.id.etDes)).getText().toString()));
        Spinner subjects = spinner(form, R.id.spinSubject, 4);
        // The edit form preselects the entry's subject, at spinner position 3.
        waitLaidOut(() -> subjects.getSelectedItemPosition() == 3);
        advance(100);
        ((TextView) form.findViewById(R.id.etTopic)).setText("Magnets and compasses");
        form.findViewById(R.id.tvSubmit).performClick();
        // Submitting an edit returns to the same details fragment instance.
        waitFor(() -> details == shown(home));
        waitText(details.getView(), "Magnets and compasses");
        // Only the topic changes; the subject, the date and the single student "5101" stay as they
        // were.
        assertEquals(Arrays.asList("Magnets and compasses", "3", day(-2, "yyyy-MM-dd"), Arrays.asList("5101")),
                Arrays.asList(entry("7").get("topic"), entry("7").get("subject_id"), entry("7").get("date"), entry("7").get("students")));
    }

    @Test
    public void subjectTeacherDeletesAPendingEntry() throws Exception {
        Activity home = signIn(SUBJECT_TEACHER);
        RecyclerView rv = rows(diary(home).getView(), R.id.rvClassDiary, 5);
        Fragment details = openEntry(home, rv, day(-2, "dd MMM"), "V-A");
        waitText(details.getView(), "Which things does a magnet pull?");
        details.getView().findViewById(R.id.ivDelete).performClick();
        // The deletion runs only after Yes is tapped on the confirmation dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btYes).performClick();
        waitToast("Class Diary successfully deleted!");
        assertNull(entry("7"));
        // After the deletion, Home goes back to the diary list.
        waitFor(() -> shown(home) instanceof ClassDiary);
    }

    @Test
    public void subjectTeacherCannotPinADraft() throws Exception {
        Activity home = signIn(SUBJECT_TEACHER);
        RecyclerView rv = rows(diary(home).getView(), R.id.rvClassDiary, 5);
        // The draft's list row carries the draft label.
        assertTrue(texts(row(rv, day(-1, "dd MMM"))).contains(home.getString(R.string.lbl_draft)));
        Fragment details = openEntry(home, rv, day(-1, "dd MMM"));
        waitText(details.getView(), "Tenths on the number line.");
        details.getView().findViewById(R.id.layoutPin).performClick();
        // Pinning a draft is refused with a toast, and no pin request is sent.
        assertEquals(home.getString(R.string.canNotPinDraftCD), ShadowToast.getTextOfLatestToast());
        assertNull(Portal.sent("add-pin-message"));
    }

    static Fragment approvals(Activity home) {
        // The approvals screen opens, switches its pager to the second tab, and returns the class
        // diary tab from the child fragments.
        Fragment approval = open(home, home.findViewById(R.id.llCtApproval), com.obnomex.schoolediary.Fragments.CTApproval.class);
        ((ViewPager) approval.getView().findViewById(R.id.viewPager)).setCurrentItem(1);
        advance(100);
        // The search covers only the approval screen's child fragments that already exist after
        // the pager switch.
        for (Fragment f : approval.getChildFragmentManager().getFragments())
            if (f instanceof com.obnomex.schoolediary.Fragments.CTClassDiaryApproval) return f;
        throw new AssertionError("no class diary tab");
    }

    @Test
    public void classTeacherListsPendingEntriesByDate() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        Fragment tab = approvals(home);
        // Two entries are waiting for approval, dated two and seven days ago.
        RecyclerView rv = rows(tab.getView(), R.id.rvClassDiary, 2);
        assertTrue(texts(rv).containsAll(Arrays.asList(day(-2), day(-7))));
        // Here the filter button opens a date picker directly rather than a separate screen.
        tab.getView().findViewById(R.id.filterBtn).performClick();
        pickDate(LocalDate.now().minusDays(7));
        waitFor(() -> rv.getAdapter().getItemCount() == 1 && texts(rv).contains(day(-7)));
        assertEquals(day(-7), ((TextView) tab.getView().findViewById(R.id.dateTv)).getText().toString());
        // This request names its date parameter "filterDate", unlike "filter_date" in the list
        // request.
        assertEquals(day(-7, "yyyy-MM-dd"), Portal.sent("pending-approval-classDiary-list").get("filterDate"));
    }

    @Test
    public void classTeacherApprovesAnEntry() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        RecyclerView rv = rows(approvals(home).getView(), R.id.rvClassDiary, 2);
        Fragment details = openEntry(home, rv, day(-2));
        waitText(details.getView(), "Which things does a magnet pull?");
        TextView status = details.getView().findViewById(R.id.tvClassDiaryStatus);
        // A class teacher sees "approve now" as the status, and tapping the status approves the
        // entry.
        assertEquals(home.getString(R.string.approveNow), status.getText().toString());
        status.performClick();
        waitToast("Class Diary successfully approved!");
        assertEquals(home.getString(R.string.approved), status.getText().toString());
        // The entry's approved flag becomes "1" and approved_by is stored as "11".
        assertEquals(Arrays.asList("1", "11"), Arrays.asList(entry("7").get("approved"), entry("7").get("approved_by")));
    }
}
