/*
 * End-to-end Robolectric tests of the leave screens: each test signs a user in through AppTest,
 * opens a drawer entry, waits for the fragment with shown(), acts through the views, then checks
 * toasts, view texts and the Portal's stored records and logged requests. The helpers all poll
 * with waitFor, and many step time with advance, because list loads, uploads and toasts arrive
 * later than the click that starts them. The Documents provider and its static sizes map stand
 * behind attach, answering the app's name and size lookups for picked files. Portal data survives
 * signInAgain, so a later user in the same test sees what an earlier one changed.
 */
package com.obnomex.schoolediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.schoolediary.Activities.AttachmentPhotoViewer;
import com.obnomex.schoolediary.Adapters.ViewPagerAdapter;
import com.obnomex.schoolediary.Fragments.ApplyForLeave;
import com.obnomex.schoolediary.Fragments.ApprovedLeave;
import com.obnomex.schoolediary.Fragments.MyLeaveDetails;
import com.obnomex.schoolediary.Fragments.PendingLeave;
import com.obnomex.schoolediary.Fragments.StaffAppliedLeave;
import com.obnomex.schoolediary.Fragments.StudentAppliedLeave;
import com.obnomex.schoolediary.Fragments.StudentLeaveDetails;
import com.obnomex.schoolediary.Models.AttachmentModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;
import java.util.Map;

import portal.Portal;

/** Leave: apply (student and staff calls), own leaves, details, a teacher's pending and approved lists, approve, forward. */
public class LeaveTest extends AppTest {

    /**
     * The saved leave must carry the student's person "101" and applied_to_id "11", and its first
     * document must serve back the picked bytes. After a successful submit the form is expected to
     * show the selectDate hint again.
     */
    @Test
    public void studentAppliesForLeaveWithAttachment() throws Exception {
        Activity home = signIn(STUDENT);
        home.findViewById(R.id.btDrawerApplyLeave).performClick();
        ApplyForLeave apply = shown(home, ApplyForLeave.class);
        attach(home, apply, "invitation.pdf", "%PDF-1.4 invitation".getBytes("UTF-8"));
        // Submitting only after the file name is listed means the attachment is already on the
        // form when fill presses submit.
        waitFor(() -> texts(apply.getView()).contains("invitation.pdf"));
        fill(apply, "Science fair", "Aarav will present his model at the district science fair.");
        waitFor(() -> "Leave successfully applied!".equals(ShadowToast.getTextOfLatestToast()));

        Map<String, Object> l = Portal.find("leaves", "subject", "Science fair");
        assertEquals("101", l.get("person"));
        assertEquals("11", l.get("applied_to_id"));
        // documents is a list of maps; only one file was attached, so only index 0 is read.
        Map<?, ?> doc = (Map<?, ?>) ((List<?>) l.get("documents")).get(0);
        assertEquals("invitation.pdf", doc.get("fileName"));
        // fetch downloads file_url, and equality with the picked text shows the upload kept the
        // bytes unchanged.
        assertEquals("%PDF-1.4 invitation", fetch(String.valueOf(doc.get("file_url"))));
        assertTrue(texts(apply.getView()).contains(home.getString(R.string.selectDate)));
    }

    /**
     * torn.jpg has an image name but bytes that are no image. The form must leave it out while a
     * later PDF pick still works.
     */
    @Test
    public void aPhotoThatCannotBeReadIsNotAttached() throws Exception {
        Activity home = signIn(STUDENT);
        home.findViewById(R.id.btDrawerApplyLeave).performClick();
        ApplyForLeave apply = shown(home, ApplyForLeave.class);
        attach(home, apply, "torn.jpg", "half a photo".getBytes("UTF-8"));
        attach(home, apply, "invitation.pdf", "%PDF-1.4 invitation".getBytes("UTF-8"));
        // Waiting for the later PDF shows both picks were handled, so the absent torn.jpg is not
        // just a timing gap.
        waitFor(() -> texts(apply.getView()).contains("invitation.pdf"));
        assertFalse(texts(apply.getView()).contains("torn.jpg"));
    }

    /**
     * A class teacher's request must go to the staff call, never the student one. A blank details
     * field is stopped before any request.
     */
    @Test
    public void classTeacherAppliesThroughStaffCallAndEmptyDetailsAreRefused() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        home.findViewById(R.id.btDrawerApplyLeave).performClick();
        ApplyForLeave apply = shown(home, ApplyForLeave.class);
        fill(apply, "Passport renewal", "");
        // Portal.sent returning null is read as "no request of that name was logged".
        assertEquals(home.getString(R.string.details_can_not_be_left_blank), ShadowToast.getTextOfLatestToast());
        assertNull(Portal.sent("add-leave-request-staff"));

        fill(apply, "Passport renewal", "Visit to the passport office.");
        waitFor(() -> "Leave successfully applied!".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> l = Portal.find("leaves", "subject", "Passport renewal");
        // kind "staff" and person "11" mark it as the teacher's own leave, not a student's.
        assertEquals("staff", l.get("kind"));
        assertEquals("11", l.get("person"));
        assertNull(Portal.sent("add-leave-request"));

        // the Applied tab lists the teacher's own leaves; a pull brings the new one
        StaffAppliedLeave applied = shown(home, StaffAppliedLeave.class);
        RecyclerView rv = applied.getView().findViewById(R.id.rvLeaveList);
        // Before the pull the top row is an existing leave, so the new one only appears after a
        // refresh.
        assertTrue(texts(row(rv, 0)).contains("Personal work"));
        refresh(applied.getView());
        // Two rows: the earlier "Personal work" leave plus the new one.
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        assertTrue(texts(row(rv, 0)).contains("Passport renewal"));
    }

    /**
     * The first page shows five leaves; settling on the last row loads page 2, which adds one.
     * Typing in the search box then filters the list to the single matching leave.
     */
    @Test
    public void studentSearchesAndPagesOwnLeaves() throws Exception {
        Activity home = signIn(STUDENT);
        home.findViewById(R.id.btDrawerApplyLeave).performClick();
        StudentAppliedLeave applied = shown(home, StudentAppliedLeave.class);
        RecyclerView rv = applied.getView().findViewById(R.id.rvLeaveList);
        waitFor(() -> rv.getAdapter().getItemCount() == 5);

        rv.scrollToPosition(4);
        // scrollToPosition alone moves the list without a drag-then-idle state change; settle
        // supplies that change, which this test relies on to load the next page.
        settle(rv, 4);
        waitFor(() -> rv.getAdapter().getItemCount() == 6);
        // query reads the newest logged request to that call, so this checks the page that was
        // asked for.
        assertEquals("2", query("get-all-signin-student-leave").get("page"));

        ((TextView) applied.getView().findViewById(R.id.etSearch)).setText("wedding");
        // The search result replaces the list, leaving one row.
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        // The list was left at row 4, so it is moved back to the top before reading row 0.
        rv.scrollToPosition(0);
        assertTrue(texts(row(rv, 0)).contains("Family wedding"));
    }

    /**
     * Opening a forwarded, approved leave must show the reply and who answered. Tapping a photo
     * opens the viewer, and downloading a PDF enqueues one DownloadManager request.
     */
    @Test
    public void studentOpensLeaveDetailsWithReplyPhotoAndDownload() throws Exception {
        Activity home = signIn(STUDENT);
        home.findViewById(R.id.btDrawerApplyLeave).performClick();
        StudentAppliedLeave applied = shown(home, StudentAppliedLeave.class);
        RecyclerView rv = applied.getView().findViewById(R.id.rvLeaveList);
        waitFor(() -> rv.getAdapter().getItemCount() == 5);
        row(rv, 2).performClick();   // "Trip to grandparents", forwarded and approved by the principal

        MyLeaveDetails details = shown(home, MyLeaveDetails.class);
        waitFor(() -> texts(details.getView()).contains("Approved. Please submit the holiday homework."));
        List<String> t = texts(details.getView());
        assertTrue(t.contains("Principal"));
        assertTrue(t.contains("10"));
        RecyclerView docs = details.getView().findViewById(R.id.rvAttachments);
        // Row 0 is the picture attachment; the viewer receives a "list" extra holding only photos,
        // one here.
        row(docs, 0).performClick();
        Intent photo = shadowOf(home).getNextStartedActivity();
        assertEquals(AttachmentPhotoViewer.class.getName(), photo.getComponent().getClassName());
        List<?> photos = (List<?>) photo.getSerializableExtra("list");
        assertEquals(1, photos.size());
        assertEquals("travel_plan.png", ((AttachmentModel) photos.get(0)).getName());

        // Write permission is granted first; the assertions below then expect exactly one enqueued
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(docs, 1).findViewById(R.id.btDownload).performClick();
        DownloadManager dm = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // Row 1 is the PDF, and its full file URL is what gets enqueued.
        assertEquals("https://portal.example/files/leave/medical_certificate.pdf", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
    }

    /**
     * A subject teacher's own leaves show in the same StudentAppliedLeave list, but opening one
     * must use the staff detail call, here with id "10".
     */
    @Test
    public void subjectTeacherSeesOwnLeaveInTheSharedListWithStaffDetails() throws Exception {
        Activity home = signIn(SUBJECT_TEACHER);
        home.findViewById(R.id.btDrawerApplyLeave).performClick();
        StudentAppliedLeave applied = shown(home, StudentAppliedLeave.class);
        RecyclerView rv = applied.getView().findViewById(R.id.rvLeaveList);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        row(rv, 0).performClick();
        MyLeaveDetails details = shown(home, MyLeaveDetails.class);
        waitFor(() -> texts(details.getView()).contains("Approved. Please share the notes with the department."));
        assertEquals("10", Portal.sent("get-single-staff-leave-request").get("id"));
    }

    /**
     * An already approved application opens with its comments and both attachments, and without
     * the approve and forward buttons.
     */
    @Test
    public void classTeacherOpensApprovedApplicationWithComments() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        home.findViewById(R.id.btDrawerLeaveApplication).performClick();
        ApprovedLeave approved = shown(home, ApprovedLeave.class);
        RecyclerView rv = approved.getView().findViewById(R.id.rvApprovedLeave);
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        assertTrue(texts(row(rv, 0)).contains("Diya Patel"));
        row(rv, 1).performClick();   // Aarav's "Trip to grandparents"

        StudentLeaveDetails details = shown(home, StudentLeaveDetails.class);
        waitFor(() -> texts(details.getView()).contains("Long leave, forwarded to the principal."));
        List<String> t = texts(details.getView());
        assertTrue(t.contains("Aarav Sharma"));
        assertTrue(t.contains("travel_plan.png"));
        assertTrue(t.contains("itinerary.pdf"));
        // llButtons holds the decision buttons; it is gone because this application is decided.
        assertEquals(View.GONE, details.getView().findViewById(R.id.llButtons).getVisibility());
    }

    /**
     * After approval the Portal record reads approved with the teacher's name, and the approved
     * list grows from 2 to 3. The same student then sees the new status and the comment.
     */
    @Test
    public void classTeacherApprovesPendingApplicationWithComment() throws Exception {
        Activity home = approveQuiz("Best of luck for the quiz.");

        Map<String, Object> l = Portal.find("leaves", "subject", "Inter-school quiz");
        assertEquals("approved", l.get("status"));
        assertEquals("Meera Nair", l.get("approved_by"));
        ApprovedLeave approved = shown(home, ApprovedLeave.class);
        waitFor(() -> ((RecyclerView) approved.getView().findViewById(R.id.rvApprovedLeave)).getAdapter().getItemCount() == 3);

        // the student now sees it approved in the own list, with the teacher's comment
        Activity student = signInAgain(STUDENT);
        student.findViewById(R.id.btDrawerApplyLeave).performClick();
        StudentAppliedLeave applied = shown(student, StudentAppliedLeave.class);
        RecyclerView rv = applied.getView().findViewById(R.id.rvLeaveList);
        waitFor(() -> rv.getAdapter().getItemCount() == 5);
        // Row 1 of the student's list is the quiz application.
        assertTrue(texts(row(rv, 1)).contains("Approved"));
        row(rv, 1).performClick();
        MyLeaveDetails mine = shown(student, MyLeaveDetails.class);
        waitFor(() -> texts(mine.getView()).contains("Best of luck for the quiz."));
        assertTrue(texts(mine.getView()).contains("Meera Nair"));
    }

    /**
     * Non-ASCII comment text must arrive at the server exactly as typed.
     */
    @Test
    public void aCommentInHindiReachesTheServerIntact() throws Exception {
        String wishes = "प्रतियोगिता के लिए शुभकामनाएँ";
        approveQuiz(wishes);
        List<?> comments = (List<?>) Portal.find("leaves", "subject", "Inter-school quiz").get("comments");
        // New comments are appended, so the last entry is the one just sent.
        assertEquals(wishes, ((Map<?, ?>) comments.get(comments.size() - 1)).get("comment"));
    }

    /**
     * Forwarding needs a comment; an empty one shows a toast and sends nothing. Once forwarded,
     * the application stays pending but the teacher can no longer act on it.
     */
    @Test
    public void classTeacherForwardsApplicationAndAnEmptyCommentIsRefused() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        home.findViewById(R.id.btDrawerLeaveApplication).performClick();
        StudentLeaveDetails details = openPending(home, "Festival");
        details.getView().findViewById(R.id.btnForward).performClick();
        comment(home, "");
        assertEquals(home.getString(R.string.youHaveNotAddedAnyComment), ShadowToast.getTextOfLatestToast());
        assertNull(Portal.sent("add-forward-leave-request-admin"));

        details.getView().findViewById(R.id.btnForward).performClick();
        comment(home, "Please decide, it falls in the exam week.");
        waitFor(() -> home.getString(R.string.leaveForwardText).equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> l = Portal.find("leaves", "subject", "Festival");
        // is_forwarded becomes "1" while status remains "pending"; forwarding does not decide the
        // leave.
        assertEquals("1", l.get("is_forwarded"));
        assertEquals("pending", l.get("status"));

        // still pending, but no longer the teacher's to decide
        StudentLeaveDetails again = openPending(home, "Festival");
        // The buttons are hidden for a forwarded application even though it is still pending.
        assertEquals(View.GONE, again.getView().findViewById(R.id.llButtons).getVisibility());
    }

    // ---- helpers ----

    /** Signs the class teacher in and approves the pending "Inter-school quiz" application with this comment. */
    static Activity approveQuiz(String text) throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        home.findViewById(R.id.btDrawerLeaveApplication).performClick();
        StudentLeaveDetails details = openPending(home, "Inter-school quiz");
        // Approve opens the remarks dialog that comment fills and confirms.
        details.getView().findViewById(R.id.btnApprove).performClick();
        comment(home, text);
        // Returns only once the approval toast shows, so callers can read the Portal record
        // straight away.
        waitFor(() -> home.getString(R.string.leaveSuccesfullyApproved).equals(ShadowToast.getTextOfLatestToast()));
        return home;
    }

    /** Opens the pending application with this subject from the Pending tab and waits for its details. */
    static StudentLeaveDetails openPending(Activity home, String subject) throws Exception {
        PendingLeave pending = shown(home, PendingLeave.class);
        // The Pending tab's list uses the same view id, rvApprovedLeave, as the Approved tab.
        RecyclerView rv = pending.getView().findViewById(R.id.rvApprovedLeave);
        waitFor(() -> rv.getAdapter().getItemCount() > 0);
        int i = 0;
        while (!texts(row(rv, i)).contains(subject)) i++;
        row(rv, i).performClick();
        StudentLeaveDetails d = shown(home, StudentLeaveDetails.class);
        // Waiting for both the subject and the student's name means the details have loaded, not
        // just the fragment.
        waitFor(() -> texts(d.getView()).contains(subject) && texts(d.getView()).contains("Aarav Sharma"));
        return d;
    }

    /**
     * Fills and confirms the most recent dialog, so a click that opens the remarks dialog must
     * come just before. Idling the main looper runs posted work before the caller checks toasts or
     * requests.
     */
    static void comment(Activity home, String text) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.etRemarks)).setText(text);
        d.findViewById(R.id.btOk).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Sets subject and details, then presses submit; no date is chosen here.
     */
    static void fill(ApplyForLeave apply, String subject, String details) {
        ((TextView) apply.getView().findViewById(R.id.etSubject)).setText(subject);
        ((TextView) apply.getView().findViewById(R.id.etDetails)).setText(details);
        apply.getView().findViewById(R.id.btnSubmit).performClick();
    }

    /** Picks a file in the system's document picker, as the user would. */
    static void attach(Activity home, Fragment form, String name, byte[] bytes) throws Exception {
        // The last path segment is the file name that Documents.query reports as the display name.
        Uri uri = Uri.parse("content://test.documents/" + name);
        // The provider is registered under the "test.documents" authority on every call, so attach
        // needs no prior setup.
        Robolectric.setupContentProvider(Documents.class, "test.documents");
        // The resolver hands these bytes to whoever opens the uri for reading.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(bytes));
        // Stored so query can report the size; "invitation.pdf" maps to 19, the byte length of
        // "%PDF-1.4 invitation".
        Documents.sizes.put(name, bytes.length);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        form.getView().findViewById(R.id.btAddAttachments).performClick();
        // The click must start a document picker for a result, checked to be ACTION_OPEN_DOCUMENT.
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // Delivering RESULT_OK with the uri as data is what a real pick returns to the form.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The device's document provider: names and sizes of the picked documents (their bytes are registered with the resolver). */
    public static class Documents extends ContentProvider {
        /**
         * Shared by all tests and calls, keyed by file name; a name never put here yields a null
         * size.
         */
        static final Map<String, Integer> sizes = new java.util.HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Returns one row with both columns whatever projection is asked for, e.g.
            // ("invitation.pdf", 19).
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{uri.getLastPathSegment(), sizes.get(uri.getLastPathSegment())});
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** The fragment Home shows, or the tab page of the one it shows (switched to), once its view exists. */
    static <T extends Fragment> T shown(Activity home, Class<T> cls) {
        // A one-slot array lets the polling lambda hand the found fragment back.
        Object[] hit = {null};
        waitFor(() -> {
            // Each poll moves time forward 20 via advance before looking again.
            advance(20);
            Fragment top = shown(home);
            // The fragment Home shows may itself be the one wanted.
            hit[0] = cls.isInstance(top) ? top : null;
            View v = top == null ? null : top.getView();
            // Tabbed screens use one of two pager ids; whichever exists is searched.
            ViewPager p = v == null ? null : v.findViewById(v.findViewById(R.id.pager) != null ? R.id.pager : R.id.pagerLeaveApplication);
            // Every tab whose fragment matches cls becomes the hit and is switched to, so with
            // several matches the last one wins.
            if (p != null && p.getAdapter() != null) for (int i = 0; i < p.getAdapter().getCount(); i++) {
                Fragment f = ((ViewPagerAdapter) p.getAdapter()).getItem(i);
                if (!cls.isInstance(f)) continue;
                // Switching to the tab lets its fragment create a view, which the return condition
                // waits for.
                if (p.getCurrentItem() != i) p.setCurrentItem(i);
                hit[0] = f;
            }
            return hit[0] != null && ((Fragment) hit[0]).getView() != null;
        });
        // The cast is safe only because hit is set solely to instances of cls.
        @SuppressWarnings("unchecked") T t = (T) hit[0];
        return t;
    }

    /** The view of row i once the list has laid it out. */
    static View row(RecyclerView rv, int i) {
        // The holder array carries the bound row out of the polling lambda.
        RecyclerView.ViewHolder[] h = {null};
        // Scrolling first makes the list lay out row i; i must be below the item count.
        rv.scrollToPosition(i);
        waitFor(() -> {
            advance(20);
            // Polls until row i is bound to a holder, stepping time by 20 each try.
            return (h[0] = rv.findViewHolderForAdapterPosition(i)) != null;
        });
        return h[0].itemView;
    }

    /** Lets a scroll end at row i, as a finger lifting does. */
    static void settle(RecyclerView rv, int i) throws Exception {
        // Makes sure row i is laid out before the scroll state changes.
        row(rv, i);
        // setScrollState is not public, so it is reached by reflection.
        Method m = RecyclerView.class.getDeclaredMethod("setScrollState", int.class);
        m.setAccessible(true);
        // Dragging then idle is the sequence a lifted finger produces, which scroll listeners
        // watch for.
        m.invoke(rv, RecyclerView.SCROLL_STATE_DRAGGING);
        m.invoke(rv, RecyclerView.SCROLL_STATE_IDLE);
    }

    /** Pulls the list down, as the user does to reload it. */
    static void refresh(View page) throws Exception {
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout s = page.findViewById(R.id.refreshLayout);
        // The listener set on the layout is held in the private field mListener, read by
        // reflection.
        Field f = s.getClass().getDeclaredField("mListener");
        f.setAccessible(true);
        // Shows the spinner first, as a real pull does, then calls the listener directly.
        s.setRefreshing(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) f.get(s)).onRefresh();
    }

    /**
     * Reads the whole response as UTF-8 text. The "\\A" delimiter matches only at the start of
     * input, so next() returns everything; an empty body makes next() throw.
     */
    static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); java.util.Scanner sc = new java.util.Scanner(in, "UTF-8")) {
            return sc.useDelimiter("\\A").next();
        }
    }

    /** The query of the newest request to this BASE_URL name. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> query(String name) {
        // Portal logs every request under "requests", oldest first.
        List<Object> l = (List<Object>) Portal.store().get("requests");
        // Walks backwards so the newest request with this path wins.
        for (int i = l.size() - 1; i >= 0; i--) {
            Map<String, Object> m = (Map<String, Object>) l.get(i);
            // Paths are matched against Portal.API plus the name; null is returned when no such
            // request was logged.
            if (m.get("path").equals(Portal.API + name)) return (Map<String, Object>) m.get("query");
        }
        return null;
    }

    /** Signs out by clearing the app's stored data, then signs in afresh as another user (the portal keeps its data). */
    static Activity signInAgain(String uniqueId) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Both preference files, the app's and its "_fcm" one, are cleared to sign the previous
        // user out.
        for (String n : new String[]{app.getString(R.string.app_name), app.getString(R.string.app_name) + "_fcm"}) {
            app.getSharedPreferences(n, Context.MODE_PRIVATE).edit().clear().commit();
        }
        // AppData keeps a static INSTANCE; nulling it makes getInstance build a new one from the
        // cleared preferences.
        Field instance = com.obnomex.schoolediary.Utils.AppData.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        // Constants.appData is reassigned, since it would otherwise still point at the previous
        // user's object.
        com.obnomex.schoolediary.Utils.Constants.appData = com.obnomex.schoolediary.Utils.AppData.getInstance(app);
        return signIn(uniqueId);
    }
}
