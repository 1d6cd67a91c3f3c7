/*
 * Drives the notice board screens end to end under Robolectric, signing in as a student, class
 * teacher or subject teacher, tapping real views, and checking both what the screens show and what
 * the in-process portal recorded. Most tests enter through board, which signs in, opens the board
 * from the drawer and waits for loaded; open then moves into one notice's details. Screens started
 * for a result are built by hand from the recorded intent, and their results are handed back
 * through deliver, because Robolectric only records such starts. Assertions read the portal's
 * request log through last and its notices through Portal.find, ids, comments and replies.
 */
package com.obnomex.schoolediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.schoolediary.Activities.AttachmentPhotoViewer;
import com.obnomex.schoolediary.Activities.NbFilter;
import com.obnomex.schoolediary.Activities.ShowStudents1;
import com.obnomex.schoolediary.Fragments.CTComments;
import com.obnomex.schoolediary.Fragments.CreateNotice;
import com.obnomex.schoolediary.Fragments.NoticeBoard;
import com.obnomex.schoolediary.Fragments.NoticeDetails;
import com.obnomex.schoolediary.Fragments.PinnedMessages;
import com.obnomex.schoolediary.Fragments.PinnedNotices;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import portal.Portal;

/** Notice board, pinned messages and attachments, through Home as each role. */
public class NoticeBoardTest extends AppTest {

    // ---- jobs ----

    @Test
    public void studentReadsListPagedAsTheyScroll() throws Exception {
        Activity home = board(STUDENT);
        RecyclerView rv = list(home);
        // Students get no create button; the class teacher test below checks that it is visible
        // for that role.
        assertEquals(View.GONE, view(home).findViewById(R.id.fabNotice).getVisibility());
        // The first page holds five rows, and nextPage uses this count to tell that page two has
        // not arrived yet.
        assertEquals(5, rv.getAdapter().getItemCount());
        // The seen marker shows for a notice the student has already read and stays hidden for one
        // not yet opened; opening it flips the marker, as studentOpensNoticeAndItIsMarkedSeen
        // checks.
        assertEquals(View.VISIBLE, row(rv, "Half-yearly results").findViewById(R.id.isSeenIv).getVisibility());
        assertEquals(View.GONE, row(rv, "Winter vacation").findViewById(R.id.isSeenIv).getVisibility());
        nextPage(rv);
        // Page two adds one row, so 5 + 1 = 6, and the newest list request must carry page "2".
        assertEquals(6, rv.getAdapter().getItemCount());
        assertEquals("2", last("get-all-notice-board-information").get("page"));
    }

    @Test
    public void classTeacherSeesDraftLabelsFromTheDashboardTile() throws Exception {
        // Uses signIn rather than board because this path goes through the dashboard tile and its
        // View or Create dialog.
        Activity home = signIn(CLASS_TEACHER);
        home.findViewById(R.id.llNotice).performClick();
        dialogWith(R.id.rbView).findViewById(R.id.btOk).performClick(); // "View" is preselected
        // Waits for the real adapter and laid-out rows, not just the fragment, so row can find the
        // texts.
        until(() -> shown(home) instanceof NoticeBoard && loaded(list(home)));
        RecyclerView rv = list(home);
        assertEquals(View.VISIBLE, view(home).findViewById(R.id.fabNotice).getVisibility());
        // The approval label appears on the draft and stays hidden on the published notice.
        assertEquals(View.VISIBLE, row(rv, "Science fair").findViewById(R.id.tvNoticeApproval).getVisibility());
        assertEquals(View.GONE, row(rv, "Winter vacation").findViewById(R.id.tvNoticeApproval).getVisibility());
        // For this role the like button on a row is INVISIBLE, not GONE, so the row keeps its
        // space.
        assertEquals(View.INVISIBLE, row(rv, "Winter vacation").findViewById(R.id.ivThumb).getVisibility());
        open(home, "Library books return");
        assertEquals("Pending", text(view(home), R.id.tvNoticeStatus));
    }

    @Test
    public void studentFiltersByDateAndCategoryThenClears() throws Exception {
        Activity home = board(STUDENT);
        view(home).findViewById(R.id.filterBtn).performClick();
        // The filter button starts NbFilter for a result; the test builds that screen itself from
        // the recorded intent.
        ShadowActivity.IntentForResult req = shadowOf(home).getNextStartedActivityForResult();
        Activity filter = Robolectric.buildActivity(NbFilter.class, req.intent).setup().visible().get();
        RecyclerView cats = filter.findViewById(R.id.catRv);
        // Categories load after the screen is built, so the test waits for the Sports row before
        // tapping it.
        until(() -> row(cats, "Sports") != null);
        row(cats, "Sports").findViewById(R.id.tv).performClick();
        filter.findViewById(R.id.dateTv).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        java.time.LocalDate posted = java.time.LocalDate.now().minusDays(12); // the seed's "{today-12} 14:00"
        // DatePicker months count from zero, hence getMonthValue() - 1.
        picker.updateDate(posted.getYear(), posted.getMonthValue() - 1, posted.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(10);
        filter.findViewById(R.id.applyFilterBtn).performClick();
        deliver(home, req, filter);
        // Only one seeded notice matches both the Sports category and the chosen date.
        until(() -> list(home).getAdapter().getItemCount() == 1);
        assertNotNull(row(list(home), "Sports day photos"));
        // The date travels in LocalDate.toString form, year-month-day.
        assertEquals(posted.toString(), last("get-all-notice-board-information").get("filter_date"));
        assertEquals("Sports", Portal.sent("get-all-notice-board-information").get("category"));

        view(home).findViewById(R.id.filterBtn).performClick();
        req = shadowOf(home).getNextStartedActivityForResult();
        filter = Robolectric.buildActivity(NbFilter.class, req.intent).setup().visible().get();
        // Clearing, then pressing back, must still finish the filter screen with a result that
        // deliver can pass to Home.
        filter.findViewById(R.id.clearFilterBtn).performClick();
        filter.onBackPressed();
        deliver(home, req, filter);
        until(() -> list(home).getAdapter().getItemCount() == 5);
        // After clearing, the category goes out as an empty string and the full first page of five
        // rows returns.
        assertEquals("", Portal.sent("get-all-notice-board-information").get("category"));
    }

    @Test
    public void studentLikesAndUnlikesFromTheList() throws Exception {
        Activity home = board(STUDENT);
        row(list(home), "Winter vacation").findViewById(R.id.ivThumb).performClick();
        // 5101 is the signed-in student's id; the like is checked in the portal first, then on the
        // row icon.
        until(() -> ids("501", "likes").contains("5101"));
        until(() -> icon(row(list(home), "Winter vacation"), R.id.ivThumb) == R.drawable.ic_liked);
        row(list(home), "Winter vacation").findViewById(R.id.ivThumb).performClick();
        until(() -> !ids("501", "likes").contains("5101"));
        // A second tap removes the like from the portal and restores the plain icon.
        until(() -> icon(row(list(home), "Winter vacation"), R.id.ivThumb) == R.drawable.ic_like);
    }

    @Test
    public void studentOpensNoticeAndItIsMarkedSeen() throws Exception {
        Activity home = board(STUDENT);
        open(home, "Winter vacation");
        List<String> shown = texts(view(home));
        assertTrue(shown.contains("School remains closed from 24 December to 2 January. Classes resume on 3 January."));
        assertTrue(shown.contains("Published By: Meera Nair"));
        assertTrue(shown.contains("circular"));
        // Opening the details alone records the student as having seen notice 501.
        assertTrue(ids("501", "seen").contains("5101"));
        home.onBackPressed();
        // After going back, the list row must show the seen marker for the notice just read.
        until(() -> shown(home) instanceof NoticeBoard && row(list(home), "Winter vacation") != null
                && row(list(home), "Winter vacation").findViewById(R.id.isSeenIv).getVisibility() == View.VISIBLE);
    }

    @Test
    public void studentLikesInTheDetails() throws Exception {
        Activity home = board(STUDENT);
        open(home, "Winter vacation");
        // The seed gives this notice one like, so a student's like raises the count from 1 to 2.
        assertEquals("1", text(view(home), R.id.tvTotalLikes));
        view(home).findViewById(R.id.btLike).performClick();
        until(() -> "2".equals(text(view(home), R.id.tvTotalLikes)));
        assertTrue(ids("501", "likes").contains("5101"));
    }

    @Test
    public void classTeacherSeesWhoLikedAndWhoSaw() throws Exception {
        Activity home = board(CLASS_TEACHER);
        open(home, "Winter vacation");
        // For a class teacher the like button opens the who-liked dialog instead of liking; the
        // likes list stays at the seed's single entry.
        view(home).findViewById(R.id.btLike).performClick();
        // Two rows are expected: one per student of the class, each with liked and seen icons.
        until(() -> dialogWith(R.id.rvWhoLiked) != null && ((RecyclerView) dialogWith(R.id.rvWhoLiked).findViewById(R.id.rvWhoLiked)).getChildCount() == 2);
        RecyclerView rv = dialogWith(R.id.rvWhoLiked).findViewById(R.id.rvWhoLiked);
        assertEquals(R.drawable.ic_liked, icon(row(rv, "Diya Patel"), R.id.ivLike));
        assertEquals(R.drawable.ic_visibility_green_12dp, icon(row(rv, "Diya Patel"), R.id.ivSeen));
        assertEquals(R.drawable.ic_like, icon(row(rv, "Aarav Sharma"), R.id.ivLike));
        assertEquals(R.drawable.ic_visibility_light_gray_12dp, icon(row(rv, "Aarav Sharma"), R.id.ivSeen));
        assertTrue(ids("501", "likes").equals(java.util.Arrays.asList("5102")));
    }

    @Test
    public void studentCommentsOnANotice() throws Exception {
        Activity home = board(STUDENT);
        open(home, "Winter vacation");
        // On this notice the comment button opens a dialog; on the notice in the next test it
        // opens the CTComments thread screen.
        view(home).findViewById(R.id.btComment).performClick();
        Dialog d = dialogWith(R.id.etComment);
        ((TextView) d.findViewById(R.id.etComment)).setText("Will the school bus run on 3 January?");
        d.findViewById(R.id.btOk).performClick();
        until(() -> "1".equals(text(view(home), R.id.tvTotalComment)));
        Map<String, Object> c = comments("501").get(0);
        assertEquals("Will the school bus run on 3 January?", c.get("description"));
        // The stored comment records the signed-in user as its author.
        assertEquals(STUDENT, c.get("by"));
    }

    @Test
    public void studentReadsTheThreadAndEditsOwnComment() throws Exception {
        Activity home = board(STUDENT);
        open(home, "Half-yearly results");
        view(home).findViewById(R.id.btComment).performClick();
        // Waits for the thread screen with its single seeded comment.
        until(() -> shown(home) instanceof CTComments && comments(home).getChildCount() == 1);
        View row = row(comments(home), "Thank you, ma'am");
        // The student's own comment is labelled ME and offers edit but no reply.
        assertTrue(texts(row).contains("ME"));
        assertEquals(View.GONE, row.findViewById(R.id.btReply).getVisibility());
        row.findViewById(R.id.btEdit).performClick();
        Dialog d = dialogWith(R.id.etComment);
        ((TextView) d.findViewById(R.id.etComment)).setText("Thank you, ma'am & sir");
        d.findViewById(R.id.btOk).performClick();
        // The edit must reach the portal's stored comment before the thread shows the new text.
        until(() -> "Thank you, ma'am & sir".equals(comments("502").get(0).get("description")));
        until(() -> row(comments(home), "Thank you, ma'am & sir") != null);
    }

    @Test
    public void classTeacherRepliesToAComment() throws Exception {
        Activity home = board(CLASS_TEACHER);
        open(home, "Half-yearly results");
        view(home).findViewById(R.id.btComment).performClick();
        until(() -> shown(home) instanceof CTComments && comments(home).getChildCount() == 1);
        View row = row(comments(home), "Aarav Sharma");
        // On another user's comment the class teacher gets reply but no edit.
        assertEquals(View.GONE, row.findViewById(R.id.btEdit).getVisibility());
        row.findViewById(R.id.btReply).performClick();
        Dialog d = dialogWith(R.id.etComment);
        ((TextView) d.findViewById(R.id.etComment)).setText("You are welcome, Aarav.");
        d.findViewById(R.id.btOk).performClick();
        // Replies are stored under the first comment of notice 502; see replies.
        until(() -> !replies().isEmpty());
        assertEquals("You are welcome, Aarav.", replies().get(0).get("description"));
        // The reply is stored with the class teacher's name.
        assertEquals("Meera Nair", replies().get(0).get("name"));
        until(() -> texts(comments(home)).contains("You are welcome, Aarav."));
    }

    @Test
    public void studentPinsANoticeSeesItInPinnedMessagesAndUnpins() throws Exception {
        Activity home = board(STUDENT);
        // This notice is on page two, so the list must be scrolled first.
        nextPage(list(home));
        open(home, "Unit test schedule");
        view(home).findViewById(R.id.btPin).performClick();
        until(() -> icon(view(home), R.id.ivPin) == R.drawable.ic_pin_added);
        // The portal's pins list records the pinned notice by section_id 506.
        assertTrue(Portal.store().get("pins").toString().contains("section_id=506"));

        home.findViewById(R.id.btEnd).performClick();
        home.findViewById(R.id.btOptionsPinnedMessages).performClick();
        // Pinned notices appear in the PinnedNotices tab of the pinned messages screen.
        until(() -> pinned(home) != null && row(pinned(home), "Unit test schedule") != null);
        row(pinned(home), "Unit test schedule").findViewById(R.id.card).performClick();
        until(() -> shown(home) instanceof NoticeDetails && text(view(home), R.id.tvSubject).length() > 0);
        view(home).findViewById(R.id.btPin).performClick();
        // Unpinning from the details reached through the pinned list empties the pins list.
        until(() -> ((List<?>) Portal.store().get("pins")).isEmpty());

        home.findViewById(R.id.btDrawerHome).performClick();
        // Waits for a screen holding ivPin that is no longer the details screen.
        until(() -> view(home) != null && view(home).findViewById(R.id.ivPin) != null && !(shown(home) instanceof NoticeDetails));
        view(home).findViewById(R.id.ivPin).performClick();
        // Waits for the pinned tab to show its no-data view, with no rows in its adapter.
        until(() -> shown(home) instanceof PinnedMessages && pinned(home) != null
                && pinnedTab(home).getView().findViewById(R.id.tvNoData).getVisibility() == View.VISIBLE);
        assertEquals(0, pinned(home).getAdapter().getItemCount());
    }

    @Test
    public void studentViewsImagesFullScreenAndDownloadsThePdf() throws Exception {
        Activity home = board(STUDENT);
        open(home, "Sports day photos");
        RecyclerView files = view(home).findViewById(R.id.rvAttachments);
        // Three attachments: two images and one PDF, as the viewer's page count of 2 confirms.
        until(() -> files.getChildCount() == 3);
        row(files, "sports_day_2").performClick();
        Activity viewer = next(home);
        assertTrue(viewer instanceof AttachmentPhotoViewer);
        ViewPager pager = viewer.findViewById(R.id.vp);
        assertEquals(2, pager.getAdapter().getCount());
        // Tapping the second image opens the viewer on page index 1.
        assertEquals(1, pager.getCurrentItem());

        // The write permission is granted before the download is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(files, "sports_rules").findViewById(R.id.btDownload).performClick();
        DownloadManager dm = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one DownloadManager request is queued.
        assertEquals(1, shadowOf(dm).getRequestCount());
        Uri uri = shadowOf(shadowOf(dm).getRequest(0)).getUri();
        assertEquals("https://portal.example/files/notices/sports_rules.pdf", uri.toString());
        try (InputStream in = new URL(uri.toString()).openStream()) {
            // The served file must begin with the PDF signature bytes.
            assertEquals("%PDF", new String(read(in), "US-ASCII").substring(0, 4));
        }
    }

    @Test
    public void classTeacherPublishesANoticeWithStudentsAndAnAttachment() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        home.findViewById(R.id.llNotice).performClick();
        Dialog choice = dialogWith(R.id.rbCreate);
        choice.findViewById(R.id.rbCreate).performClick();
        choice.findViewById(R.id.btOk).performClick();
        fillForm(home, 3, "Annual day rehearsal", "Rehearsals start on Monday at 9 AM.");
        // Ticking this box makes the notice stored with comment_enable "1".
        view(home).findViewById(R.id.cbAllowComments).performClick();

        Robolectric.setupContentProvider(Gallery.class, Gallery.AUTHORITY);
        Uri file = Uri.parse("content://" + Gallery.AUTHORITY + "/rehearsal_plan.pdf");
        // The provider answers name and size queries; the file bytes themselves are served through
        // the resolver.
        shadowOf(home.getContentResolver()).registerInputStreamSupplier(file, () -> new java.io.ByteArrayInputStream(Gallery.bytes()));
        RecyclerView tiles = view(home).findViewById(R.id.rv);
        // Tapping the first tile's overlay opens the source dialog, from which the gallery option
        // starts a GET_CONTENT pick.
        tiles.getChildAt(0).findViewById(R.id.overlayIv).performClick();
        dialogWith(R.id.galleryTv).findViewById(R.id.galleryTv).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file));
        // A second tile appears once the picked file is attached.
        until(() -> tiles.getAdapter().getItemCount() == 2);

        view(home).findViewById(R.id.btSubmit).performClick();
        until(() -> Portal.find("notices", "subject", "Annual day rehearsal") != null);
        Map<String, Object> n = Portal.find("notices", "subject", "Annual day rehearsal");
        assertEquals("Rehearsals start on Monday at 9 AM.", n.get("description"));
        assertEquals("3", n.get("category"));
        assertEquals("V-A", n.get("class_code"));
        assertEquals(java.util.Arrays.asList("5101"), n.get("students"));
        assertEquals("1", n.get("comment_enable"));
        // Submit publishes directly, so is_draft is 0, while approved stays "0".
        assertEquals(0, n.get("is_draft"));
        assertEquals("0", n.get("approved"));
        Map<?, ?> doc = (Map<?, ?>) ((List<?>) n.get("documents")).get(0);
        // The display name rehearsal_plan.pdf is split into name and extension.
        assertEquals("rehearsal_plan", doc.get("oname"));
        assertEquals(".pdf", doc.get("ext"));
        try (InputStream in = new URL(String.valueOf(doc.get("file_url"))).openStream()) {
            // The uploaded file must match the picked bytes exactly.
            assertTrue(java.util.Arrays.equals(Gallery.bytes(), read(in)));
        }
        until(() -> "Notice successfully published".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void classTeacherSavesADraftFromTheListButton() throws Exception {
        Activity home = board(CLASS_TEACHER);
        view(home).findViewById(R.id.fabNotice).performClick();
        // Category row 1; the create screen is reached here from the list's button, not the tile.
        fillForm(home, 1, "Winter uniform", "Students wear the winter uniform from Monday.");
        view(home).findViewById(R.id.btSaveAsDraft).performClick();
        until(() -> Portal.find("notices", "subject", "Winter uniform") != null);
        // Saving as a draft stores is_draft 1 and returns to the board.
        assertEquals(1, Portal.find("notices", "subject", "Winter uniform").get("is_draft"));
        until(() -> shown(home) instanceof NoticeBoard);
        assertEquals("Notice successfully saved as draft!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void classTeacherEditsANoticePendingApproval() throws Exception {
        Activity home = board(CLASS_TEACHER);
        open(home, "Library books return");
        view(home).findViewById(R.id.btEdit).performClick();
        // Waits for the form to be filled from the stored notice: subject set, both class entries
        // loaded and category row 1 preselected.
        until(() -> shown(home) instanceof CreateNotice && "Library books return".equals(text(view(home), R.id.etSubject))
                && ((Spinner) view(home).findViewById(R.id.spinClass)).getCount() == 2
                && ((Spinner) view(home).findViewById(R.id.spinCategory)).getSelectedItemPosition() == 1);
        ((Spinner) view(home).findViewById(R.id.spinClass)).setSelection(1);
        until(() -> last("get-student-list-by-class") != null && !busy());
        type(home, R.id.etNoticeDetails, "Return all library books by Friday.");
        view(home).findViewById(R.id.btSubmit).performClick();
        // The edit replaces notice 508's description in place rather than adding a notice.
        until(() -> "Return all library books by Friday.".equals(Portal.find("notices", "id", "508").get("description")));
        // The request's edit_mode carries the id of the notice being edited.
        assertEquals("508", Portal.sent("add-notice-board").get("edit_mode"));
        // After reselecting the class without picking recipients, both students of V-A are stored.
        assertEquals(java.util.Arrays.asList("5101", "5102"), Portal.find("notices", "id", "508").get("students"));
    }

    @Test
    public void classTeacherDeletesADraftWhichCannotBePinned() throws Exception {
        Activity home = board(CLASS_TEACHER);
        open(home, "Science fair");
        view(home).findViewById(R.id.btPin).performClick();
        // A draft cannot be pinned; the tap only shows a toast.
        assertEquals(home.getString(R.string.canNotPinNotice), ShadowToast.getTextOfLatestToast());
        view(home).findViewById(R.id.ivDelete).performClick();
        dialogWith(R.id.btYes).findViewById(R.id.btYes).performClick();
        // Confirming deletion removes notice 509 from the portal, and the board then lists no row
        // for it.
        until(() -> Portal.find("notices", "id", "509") == null);
        until(() -> shown(home) instanceof NoticeBoard && row(list(home), "Winter vacation") != null);
        assertEquals(null, row(list(home), "Science fair"));
    }

    // ---- rules ----

    @Test
    public void subjectTeacherGetsNoCreateButtonAndNoEdit() throws Exception {
        Activity home = board(SUBJECT_TEACHER);
        assertEquals(View.GONE, view(home).findViewById(R.id.fabNotice).getVisibility());
        open(home, "Library books return");
        // The subject teacher still sees the status, but neither edit nor delete.
        assertEquals("Pending", text(view(home), R.id.tvNoticeStatus));
        assertEquals(View.GONE, view(home).findViewById(R.id.btEdit).getVisibility());
        assertEquals(View.GONE, view(home).findViewById(R.id.ivDelete).getVisibility());
    }

    @Test
    public void emptySubjectOrDescriptionIsRefusedOnTheForm() throws Exception {
        Activity home = board(CLASS_TEACHER);
        int before = ((List<?>) Portal.store().get("notices")).size();
        view(home).findViewById(R.id.fabNotice).performClick();
        fillForm(home, 1, "", "");
        view(home).findViewById(R.id.btSubmit).performClick();
        // Subject is checked first: with both fields empty, submit reports the blank subject.
        assertEquals(home.getString(R.string.subject_can_not_be_left_blank), ShadowToast.getTextOfLatestToast());
        type(home, R.id.etSubject, "Sports kit");
        view(home).findViewById(R.id.btSaveAsDraft).performClick();
        // With a subject typed, saving a draft reports the blank description.
        assertEquals(home.getString(R.string.description_can_not_be_left_blank), ShadowToast.getTextOfLatestToast());
        // Advancing the clock lets any queued work run, so the unchanged count and the absent
        // request really show nothing was sent.
        advance(1000);
        assertEquals(before, ((List<?>) Portal.store().get("notices")).size());
        assertEquals(null, Portal.sent("add-notice-board"));
    }

    // ---- helpers ----

    /** Signs in and opens the notice board from the drawer. */
    static Activity board(String user) throws Exception {
        // Signs in, then opens the board from the drawer.
        Activity home = signIn(user);
        home.findViewById(R.id.btDrawerNoticeBoard).performClick();
        until(() -> shown(home) instanceof NoticeBoard && loaded(list(home)));
        return home;
    }

    /** Swipes the list up until page 2 is in and its first row laid out. */
    static void nextPage(RecyclerView rv) {
        // At most ten swipes, stopping as soon as the count leaves five.
        for (int i = 0; i < 10 && rv.getAdapter().getItemCount() == 5; i++) {
            swipeUp(rv);
            advance(1000);
        }
        // Waits for the row that only page two carries.
        until(() -> row(rv, "Unit test schedule") != null);
    }

    /** Taps the row with this subject and waits for the details the portal sends. */
    static void open(Activity home, String subject) {
        until(() -> row(list(home), subject) != null);
        // The tap targets the row's card view.
        row(list(home), subject).findViewById(R.id.card).performClick();
        // A non-empty subject shows the portal's details have arrived, not just the fragment.
        until(() -> shown(home) instanceof NoticeDetails && text(view(home), R.id.tvSubject).length() > 0);
    }

    /** Category row (1 General, 3 Sports), class V-A and every student of it, subject and description. */
    static void fillForm(Activity home, int category, String subject, String description) throws Exception {
        // Waits for both spinners to be filled: five category rows and two class rows.
        until(() -> shown(home) instanceof CreateNotice && ((Spinner) view(home).findViewById(R.id.spinCategory)).getCount() == 5
                && ((Spinner) view(home).findViewById(R.id.spinClass)).getCount() == 2);
        ((Spinner) view(home).findViewById(R.id.spinCategory)).setSelection(category);
        ((Spinner) view(home).findViewById(R.id.spinClass)).setSelection(1);
        // The student list for the class must have been requested and no call may be in flight
        // before recipients open.
        until(() -> last("get-student-list-by-class") != null && !busy());
        view(home).findViewById(R.id.tvAddRecipients).performClick();
        ShadowActivity.IntentForResult req = shadowOf(home).getNextStartedActivityForResult();
        Activity students = Robolectric.buildActivity(ShowStudents1.class, req.intent).setup().visible().get();
        RecyclerView rv = students.findViewById(R.id.rvStdList);
        until(() -> row(rv, "Aarav Sharma") != null);
        // Ticks one student's checkbox, so the published notice lists only 5101.
        row(rv, "Aarav Sharma").findViewById(R.id.cbSelectStudent).performClick();
        students.findViewById(R.id.fabDone).performClick();
        deliver(home, req, students);
        type(home, R.id.etSubject, subject);
        type(home, R.id.etNoticeDetails, description);
    }

    /** Hands the result of a screen started for a result back to Home, as the framework does. */
    static void deliver(Activity home, ShadowActivity.IntentForResult req, Activity done) {
        // The screen must have finished, or it has set no result to hand back.
        assertTrue(done.isFinishing());
        shadowOf(home).receiveResult(req.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        // Gives Home's result handling time to run.
        advance(100);
    }

    static View view(Activity home) {
        // Null when no fragment is shown.
        return shown(home) == null ? null : shown(home).getView();
    }

    /** The portal's rows are in (not the skeleton's placeholders) and no call is in flight. */
    static boolean loaded(RecyclerView rv) {
        // The adapter type tells the real rows apart from the skeleton placeholders.
        return rv.getAdapter() instanceof com.obnomex.schoolediary.Adapters.RvNoticeBoardAdapter && rv.getChildCount() > 0 && !busy();
    }

    static RecyclerView list(Activity home) {
        return view(home).findViewById(R.id.rvNotices);
    }

    static RecyclerView comments(Activity home) {
        return view(home).findViewById(R.id.rvComments);
    }

    static Fragment pinnedTab(Activity home) {
        if (!(shown(home) instanceof PinnedMessages)) return null;
        // Only a PinnedNotices child with a created view counts, so callers can read its views.
        for (Fragment f : shown(home).getChildFragmentManager().getFragments()) if (f instanceof PinnedNotices && f.getView() != null) return f;
        return null;
    }

    static RecyclerView pinned(Activity home) {
        return pinnedTab(home) == null ? null : pinnedTab(home).getView().findViewById(R.id.rvPinnedNotices);
    }

    /** The laid-out row of a list whose texts include this one, or null. */
    static View row(RecyclerView rv, String text) {
        // Only laid-out children are searched, so a row scrolled out of view returns null.
        for (int i = 0; i < rv.getChildCount(); i++) if (texts(rv.getChildAt(i)).contains(text)) return rv.getChildAt(i);
        return null;
    }

    static int icon(View root, int id) {
        // Compares icons by the resource the drawable was created from.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The newest showing dialog that holds this view. */
    static Dialog dialogWith(int id) {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        // Walks from the newest dialog backwards, skipping dismissed ones.
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).isShowing() && all.get(i).findViewById(id) != null) return all.get(i);
        return null;
    }

    /** Whether a progress dialog (a call in flight) is showing. */
    static boolean busy() {
        // Any showing dialog containing a ProgressBar counts as a call in flight.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && has(d.getWindow().getDecorView(), android.widget.ProgressBar.class)) return true;
        return false;
    }

    static boolean has(View v, Class<?> type) {
        // Depth-first search through the view tree for a view of the given type.
        if (type.isInstance(v)) return true;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) if (has(((android.view.ViewGroup) v).getChildAt(i), type)) return true;
        return false;
    }

    /** A finger drag from the bottom of the list to its top. */
    static void swipeUp(View v) {
        long t = SystemClock.uptimeMillis();
        // For a 1000 px tall list the finger starts at 900 px and ends at 100 px, centred
        // horizontally.
        float x = v.getWidth() / 2f, from = v.getHeight() * 0.9f, to = v.getHeight() * 0.1f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        // Ten moves 100 ms apart, each 80 px further in the 1000 px example.
        for (int i = 1; i <= 10; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
        // The finger lifts at 1100 ms, after the last move.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, to, 0));
    }

    /** The query of the newest request to this BASE_URL path. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> last(String name) {
        // Holds the store's monitor while scanning, so the scan does not interleave with other
        // code synchronized on it.
        synchronized (Portal.store()) {
            List<Object> l = (List<Object>) Portal.store().get("requests");
            // Scans from the end, so the newest matching request wins.
            for (int i = l.size() - 1; i >= 0; i--) {
                Map<String, Object> m = (Map<String, Object>) l.get(i);
                // Paths are matched as Portal.API plus the given name.
                if (m.get("path").equals(Portal.API + name)) return (Map<String, Object>) m.get("query");
            }
            return null;
        }
    }

    static List<?> ids(String notice, String key) {
        // Reads a list field of the stored notice with this id; used for likes and seen.
        return (List<?>) Portal.find("notices", "id", notice).get(key);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> comments(String notice) {
        return (List<Map<String, Object>>) Portal.find("notices", "id", notice).get("comments");
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> replies() {
        // Replies live on the first comment of notice 502.
        return (List<Map<String, Object>>) comments("502").get(0).get("replies");
    }

    static byte[] read(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Reads until read returns zero or less, copying only the bytes each call filled.
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    /** The device's file picker: names one PDF and gives its size, as a document provider does (the bytes are registered with the resolver). */
    public static class Gallery extends ContentProvider {
        /**
         * Authority under which the test registers this provider and builds picked file URIs.
         */
        static final String AUTHORITY = "com.obnomex.test.gallery";

        static byte[] bytes() {
            // The picked file's bytes are a PDF loaded from the classpath through Portal's class.
            try (InputStream in = Portal.class.getResourceAsStream("/files/notices/circular.pdf")) {
                return read(in);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // One row: the URI's last segment as display name, and the PDF's byte length as size.
            c.addRow(new Object[]{uri.getLastPathSegment(), bytes().length});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports the PDF type.
            return "application/pdf";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The picker is read-only: inserts, deletes and updates change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
