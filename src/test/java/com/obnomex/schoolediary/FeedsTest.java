/*
 * Robolectric tests that drive the school diary's feed and notification screens through their real
 * views, from sign-in to the server's stored data. Each test signs in a role, taps through
 * activities and fragments, and checks both what the screens show and what ends up in the shared
 * store reached through portal.Portal. The helpers at the end carry the flow between screens: open
 * taps a view, takes the intent it started, round-trips it through a Parcel and builds that
 * activity, and back hands a finished activity's result to its starter. row drags a list until a
 * title appears, and pull fakes a swipe-to-refresh gesture. Tests that change the store by hand do
 * so under the store's own lock, because the app's requests read the same object.
 */
package com.obnomex.schoolediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Activities.AddFeed;
import com.obnomex.schoolediary.Activities.FeedComments;
import com.obnomex.schoolediary.Activities.FeedImageDetails;
import com.obnomex.schoolediary.Activities.FeedImages;
import com.obnomex.schoolediary.Activities.FeedLinkDetails;
import com.obnomex.schoolediary.Activities.FeedPollDetails;
import com.obnomex.schoolediary.Adapters.FeedsRvAdapter;
import com.obnomex.schoolediary.Fragments.Feeds;
import com.obnomex.schoolediary.Fragments.Notifications;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** Feeds (list, details, polls, likes, comments, sharing, posting, editing, deleting) and the notification history. */
@SuppressWarnings("unchecked")
public class FeedsTest extends AppTest {

    // ---- jobs ----

    @Test
    public void studentReadsApprovedFeedsPageByPageWithLinkPreviews() throws Exception {
        Activity home = signIn(STUDENT);
        RecyclerView rv = openFeeds(home);
        // The first page puts four rows in the adapter before any scrolling.
        assertEquals(4, rv.getAdapter().getItemCount());
        // Students get no post button on the list.
        assertEquals(View.GONE, shown(home).getView().findViewById(R.id.addFeedBtn).getVisibility());
        assertTrue(texts(row(rv, "Which day suits the science fair?")).contains("Participate"));
        View link = row(rv, "Science fair guide");
        // The preview title comes from a separate fetch of the linked page, so it is waited for
        // rather than asserted at once.
        until(() -> texts(link).contains("Science Fair 2027: a guide for Class V"));
        // the last row of page 1 pulled into view loads page 2; the 3 unapproved feeds of V-A never show
        assertTrue(texts(row(rv, "Best time for the parent meeting?")).contains("Analytics"));
        until(() -> texts(row(rv, "Library timings")).contains("The library is open from 8:30 to 15:30 on school days."));
        // Six rows are the first page's four plus the two that page 2 adds.
        assertEquals(6, rv.getAdapter().getItemCount());
    }

    @Test
    public void studentOpensImageFeedAndDownloadsAnImage() throws Exception {
        Activity home = signIn(STUDENT);
        // Passing an id taps that child of the row, here the image area, rather than the whole
        // row.
        Activity details = open(home, row(openFeeds(home), "Annual Day rehearsal"), R.id.imageLayout);
        assertTrue(details instanceof FeedImageDetails);
        RecyclerView images = details.findViewById(R.id.rv);
        // This feed carries two images, so the detail list settles at two children.
        until(() -> images.getChildCount() == 2);
        assertTrue(texts(details.getWindow().getDecorView()).contains("Class V-A practising for the Annual Day"));
        images.getChildAt(1).findViewById(R.id.btDownload).performClick();
        // The image download goes through DownloadManager. downloaded also asserts that exactly
        // one request was queued.
        assertEquals("https://portal.example/files/feeds/annual-day-2.png", downloaded(details));
    }

    @Test
    public void studentOpensLinkFeedsInTheBrowserAndTheYoutubePlayer() throws Exception {
        Activity home = signIn(STUDENT);
        RecyclerView rv = openFeeds(home);
        Activity page = open(home, row(rv, "Science fair guide"), R.id.richLinkLayout);
        assertTrue(page instanceof FeedLinkDetails);
        until(() -> texts(page.getWindow().getDecorView()).contains("Science Fair 2027: a guide for Class V"));
        page.findViewById(R.id.linkLayout).performClick();
        // getNextStartedActivity consumes the intent, so a second call would see the next one.
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://portal.example/files/pages/science-fair.html", browser.getDataString());

        Activity video = open(home, row(rv, "Fractions explained"), R.id.richLinkLayout);
        video.findViewById(R.id.linkLayout).performClick();
        // Under Robolectric the YouTube player service cannot be found, so the app shows this
        // message in a dialog instead of opening a player.
        assertEquals("The YouTube player service is missing on this device.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // A null here shows that nothing was started after the dialog.
        assertEquals(null, shadowOf(video).getNextStartedActivity());
    }

    @Test
    public void studentAnswersAPollAndThenSeesItsResults() throws Exception {
        Activity home = signIn(STUDENT);
        Activity poll = open(home, row(openFeeds(home), "Which day suits the science fair?"), R.id.participateBtn);
        assertTrue(poll instanceof FeedPollDetails);
        View screen = poll.getWindow().getDecorView();
        until(() -> texts(screen).contains("Monday"));
        // Submitting with no option picked is refused by a toast before anything is sent.
        poll.findViewById(R.id.submitBtn).performClick();
        assertEquals("Please select an option", ShadowToast.getTextOfLatestToast());
        RecyclerView options = poll.findViewById(R.id.optionsRv);
        // The first option row is Friday, as the stored answer below confirms.
        options.getChildAt(0).findViewById(R.id.rb).performClick();
        poll.findViewById(R.id.submitBtn).performClick();
        // 50% appears once the reply arrives. With the single Saturday answer seen in
        // teacherSeesPollResults, the student's Friday makes two participants, and one of two is
        // 50%.
        until(() -> texts(screen).contains("50%"));
        // Poll answers are keyed by the "student:" prefix and the student's id, with the chosen
        // option's text as the value.
        assertEquals("Friday", answers("8").get("student:101"));
        // Passing the full text list as the message shows the whole screen when the check fails.
        assertTrue(texts(screen).toString(), texts(screen).containsAll(java.util.Arrays.asList("Friday", "50%", "Saturday", "0%")));
    }

    @Test
    public void teacherSeesPollResults() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        RecyclerView rv = openFeeds(home);
        Activity poll = open(home, row(rv, "Which day suits the science fair?"), R.id.participateBtn);
        View screen = poll.getWindow().getDecorView();
        // One participant who picked Saturday gives 1 of 1 = 100%, and 0% for Friday.
        until(() -> texts(screen).contains("Total participants: 1"));
        assertTrue(texts(screen).containsAll(java.util.Arrays.asList("Saturday", "100%", "Friday", "0%")));
        // findViewById returns null because the teacher's view of a poll has no submit button at
        // all.
        assertEquals(null, poll.findViewById(R.id.submitBtn));
    }

    @Test
    public void studentSeesTheResultsOfAClosedPoll() throws Exception {
        Activity home = signIn(STUDENT);
        Activity poll = open(home, row(openFeeds(home), "Best time for the parent meeting?"), R.id.participateBtn);
        View screen = poll.getWindow().getDecorView();
        until(() -> texts(screen).contains("Poll result"));
        assertTrue(texts(screen).containsAll(java.util.Arrays.asList("Morning", "100%", "Afternoon", "0%")));
        // A closed poll shows only its result, with no way to answer.
        assertEquals(null, poll.findViewById(R.id.submitBtn));
    }

    @Test
    public void studentLikesAndUnlikesAFeed() throws Exception {
        Activity home = signIn(STUDENT);
        RecyclerView rv = openFeeds(home);
        row(rv, "Fractions explained").findViewById(R.id.llLike).performClick();
        // The row's count changes only after the server answers, so the test waits on the text.
        until(() -> "1".equals(text(row(rv, "Fractions explained"), R.id.tvLikeCount)));
        // The likes list holds one "student:<id>" entry per liker. Unliking below removes it
        // again.
        assertEquals("[student:101]", feed("7").get("likes").toString());
        row(rv, "Fractions explained").findViewById(R.id.llLike).performClick();
        until(() -> "0".equals(text(row(rv, "Fractions explained"), R.id.tvLikeCount)));
        assertEquals("[]", feed("7").get("likes").toString());
    }

    @Test
    public void posterSeesWhoLiked() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        Activity details = open(home, row(openFeeds(home), "Annual Day rehearsal"), R.id.imageLayout);
        details.findViewById(R.id.llLike).performClick();
        // The dialog may exist before its list is inflated, so both are waited for.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.rvWhoLiked) != null);
        View list = ShadowDialog.getLatestDialog().findViewById(R.id.rvWhoLiked);
        until(() -> texts(list).containsAll(java.util.Arrays.asList("Diya Patel", "V", "A", "2")));
    }

    @Test
    public void studentCommentsOnceOnAFeed() throws Exception {
        Activity home = signIn(STUDENT);
        RecyclerView rv = openFeeds(home);
        row(rv, "Fractions explained").findViewById(R.id.llComment).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.etComment)).setText("Very clear, thank you");
        dialog.findViewById(R.id.btOk).performClick();
        // The clock is moved on so work posted with a delay after OK can run.
        advance(300);
        until(() -> "1".equals(text(row(rv, "Fractions explained"), R.id.tvComment)));
        // A successful send closes the comment dialog.
        assertFalse(dialog.isShowing());
        Map<String, Object> c = (Map<String, Object>) ((List<Object>) feed("7").get("comments")).get(0);
        assertEquals("student:101 Very clear, thank you", c.get("by") + " " + c.get("comment"));
        row(rv, "Fractions explained").findViewById(R.id.llComment).performClick();
        // A second attempt is refused on the device with a toast, before any dialog opens.
        assertEquals("You can comment only once", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void studentWritesTheFirstCommentFromTheDetails() throws Exception {
        Activity home = signIn(STUDENT);
        Activity details = open(home, row(openFeeds(home), "Fractions explained"), R.id.richLinkLayout);
        details.findViewById(R.id.llComment).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.etComment)).setText("Very clear, thank you");
        dialog.findViewById(R.id.btOk).performClick();
        advance(300);
        // Only the stored data is checked, since the details screen is the one that sent the
        // comment.
        until(() -> !((List<?>) feed("7").get("comments")).isEmpty());
    }

    @Test
    public void studentReadsCommentsAndEditsTheirOwn() throws Exception {
        Activity home = signIn(STUDENT);
        Activity details = open(home, row(openFeeds(home), "Annual Day rehearsal"), R.id.imageLayout);
        // View.NO_ID makes open tap the given view itself.
        Activity comments = open(details, details.findViewById(R.id.llComment), View.NO_ID);
        assertTrue(comments instanceof FeedComments);
        RecyclerView rv = comments.findViewById(R.id.rv);
        // Feed 4 has two comments. The reply "Thank you, Diya" shows inside the first comment's
        // row, which is why three texts come from two rows.
        until(() -> rv.getChildCount() == 2);
        assertTrue(texts(rv).containsAll(java.util.Arrays.asList("Lovely photos", "Great rehearsal!", "Thank you, Diya")));
        // Edit is offered only on the student's own comment, in row 0, and not on row 1.
        assertEquals(View.GONE, rv.getChildAt(1).findViewById(R.id.btEdit).getVisibility());
        rv.getChildAt(0).findViewById(R.id.btEdit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.etComment)).setText("Lovely photos of the rehearsal");
        dialog.findViewById(R.id.btOk).performClick();
        until(() -> texts(rv).contains("Lovely photos of the rehearsal"));
        // comment finds the stored comment by its id inside feed 4.
        assertEquals("Lovely photos of the rehearsal", comment("4", "1").get("comment"));
    }

    @Test
    public void posterRepliesToAComment() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        Activity details = open(home, row(openFeeds(home), "Annual Day rehearsal"), R.id.imageLayout);
        Activity comments = open(details, details.findViewById(R.id.llComment), View.NO_ID);
        RecyclerView rv = comments.findViewById(R.id.rv);
        until(() -> rv.getChildCount() == 2);
        // Only the first comment offers a reply button to the poster.
        assertEquals(View.GONE, rv.getChildAt(1).findViewById(R.id.btReply).getVisibility());
        rv.getChildAt(0).findViewById(R.id.btReply).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.etComment)).setText("Thank you, Aarav");
        dialog.findViewById(R.id.btOk).performClick();
        advance(300);
        until(() -> texts(rv).contains("Thank you, Aarav"));
        Map<String, Object> reply = (Map<String, Object>) comment("4", "1").get("reply");
        // A reply is stored as a map under the comment's "reply" key, holding its author and text.
        assertEquals("staff:11 Thank you, Aarav", reply.get("by") + " " + reply.get("comment"));
    }

    @Test
    public void studentSharesAnImageFeedAndALinkFeed() throws Exception {
        Activity home = signIn(STUDENT);
        // This runs before any share tap so the receiving activity and the permission already
        // exist when the app builds its share.
        shareTargets();
        RecyclerView rv = openFeeds(home);
        row(rv, "Annual Day rehearsal").findViewById(R.id.ivShare).performClick();
        // chosen consumes the chooser intent and unwraps the share intent inside it.
        Intent images = chosen(home);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, images.getAction());
        List<Uri> files = images.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The list of streams may still be growing after the chooser starts, so its size is waited
        // for.
        until(() -> files.size() == 2);
        assertTrue(files.toString(), files.toString().contains("shared/annual-day-1.png") && files.toString().contains("shared/annual-day-2.png"));
        row(rv, "Science fair guide").findViewById(R.id.ivShare).performClick();
        Intent link = chosen(home);
        assertEquals(Intent.ACTION_SEND, link.getAction());
        // A link share puts the link first in the text, followed by a newline.
        assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://portal.example/files/pages/science-fair.html\n"));
    }

    @Test
    public void studentViewsFeedImagesFullScreenDownloadsAndSharesOne() throws Exception {
        Activity home = signIn(STUDENT);
        shareTargets();
        Activity details = open(home, row(openFeeds(home), "Annual Day rehearsal"), R.id.imageLayout);
        RecyclerView images = details.findViewById(R.id.rv);
        until(() -> images.getChildCount() == 2);
        // Tapping the second thumbnail opens the full-screen view on that image, so its download
        // below is image 2.
        Activity full = open(details, images.getChildAt(1).findViewById(R.id.iv), View.NO_ID);
        assertTrue(full instanceof FeedImages);
        full.findViewById(R.id.ivDownload).performClick();
        assertEquals("https://portal.example/files/feeds/annual-day-2.png", downloaded(full));
        full.findViewById(R.id.ivShare).performClick();
        // Sharing from the full-screen view sends only the image on show.
        List<Uri> files = chosen(full).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        until(() -> files.size() == 1);
        assertTrue(files.get(0).toString().endsWith("shared/annual-day-2.png"));
    }

    @Test
    public void classTeacherPostsAnImageFeed() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        Activity add = openAddFeed(home);
        pickClass(add);
        // Read permission is granted before the gallery is chosen, so the app goes on to start the
        // picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        RecyclerView images = add.findViewById(R.id.rv);
        // Tapping the first slot opens a dialog that asks where the image should come from.
        images.getChildAt(0).findViewById(R.id.overlayIv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.galleryTv).performClick();
        Intent pick = shadowOf(add).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // receiveResult delivers the picked image's URI as if the gallery had answered.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryImage("stage.png")));
        // The adapter count rises from one to two with the picked image.
        until(() -> images.getAdapter().getItemCount() == 2);
        type(add, R.id.etImageTitle, "Stage ready");
        type(add, R.id.etDesc, "The hall is set for Annual Day");
        // One tap ticks the allow-comments box, which is stored as comment_allowed 1.
        add.findViewById(R.id.cbAllowComments).performClick();
        add.findViewById(R.id.submitBtn).performClick();
        until(() -> "Feed posted".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> f = feed("11");
        // The new feed gets id 11, is stored unapproved (0) for class V-A, and is posted by
        // "staff:11".
        assertEquals("image Stage ready The hall is set for Annual Day 1 0 [V-A] staff:11", f.get("type") + " " + f.get("name") + " "
                + f.get("description") + " " + f.get("comment_allowed") + " " + f.get("is_approved") + " " + f.get("classes") + " " + f.get("posted_by"));
        String url = (String) ((Map<String, Object>) ((List<Object>) f.get("documents")).get(0)).get("file_url");
        // The stored file URL is built from the feed id and the file's name.
        assertEquals("https://portal.example/files/feeds/11/stage.png", url);
        // The form finishes only after a delay, so the clock is moved on before checking it.
        advance(400);
        assertTrue(add.isFinishing());
        // the list reloads on return and shows the new feed, not yet approved
        shadowOf(home).receiveResult(new Intent(home, AddFeed.class), Activity.RESULT_CANCELED, null);
        RecyclerView rv = shown(home).getView().findViewById(R.id.rv);
        until(() -> texts(row(rv, "Stage ready")).contains("Not approved"));
        // The thumbnail loads separately from the row's text, so it is waited for.
        until(() -> ((android.widget.ImageView) row(rv, "Stage ready").findViewById(R.id.ivImage1)).getDrawable() != null);
    }

    @Test
    public void classTeacherPostsALinkFeed() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        Activity add = openAddFeed(home);
        add.findViewById(R.id.rbLink).performClick();
        // The link form replaces the image form only after the switch, so its field is waited for.
        until(() -> add.findViewById(R.id.etLink) != null);
        // Any progress dialog opened by the switch must close first, or later dialog lookups would
        // find it.
        settled();
        pickClass(add);
        type(add, R.id.titleEt, "Library rules");
        type(add, R.id.etLink, "https://portal.example/files/pages/library.html");
        // The link's preview must have loaded before submitting.
        until(() -> texts(add.findViewById(R.id.richLinkLayout)).contains("Library timings for the winter term"));
        add.findViewById(R.id.submitBtn).performClick();
        // The form closing marks the post as done.
        until(add::isFinishing);
        Map<String, Object> f = feed("11");
        assertEquals("link Library rules https://portal.example/files/pages/library.html [V-A]",
                f.get("type") + " " + f.get("name") + " " + f.get("link") + " " + f.get("classes"));
    }

    @Test
    public void classTeacherPostsAPoll() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        Activity add = openAddFeed(home);
        // The poll form goes through the same swap and wait as the link form.
        add.findViewById(R.id.rbPoll).performClick();
        until(() -> add.findViewById(R.id.etPollTitle) != null);
        settled();
        pickClass(add);
        type(add, R.id.etPollTitle, "Which play should we stage?");
        RecyclerView options = add.findViewById(R.id.optionsRv);
        ((TextView) options.getChildAt(0).findViewById(R.id.etPollOption)).setText("The Tempest");
        ((TextView) options.getChildAt(1).findViewById(R.id.etPollOption)).setText("Cinderella");
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 10);
        // The end is set ten days ahead at 15:30 through the date and time dialogs.
        pickDateTime(add, end, 15, 30);
        add.findViewById(R.id.submitBtn).performClick();
        until(add::isFinishing);
        Map<String, Object> p = (Map<String, Object>) feed("11").get("poll");
        assertEquals("Which play should we stage?", feed("11").get("name"));
        // The date is stored as yyyy-MM-dd and the time as HH:mm:ss, so 15 and 30 become
        // "15:30:00".
        assertEquals("[The Tempest, Cinderella] " + new java.text.SimpleDateFormat("yyyy-MM-dd").format(end.getTime()) + " 15:30:00",
                p.get("options") + " " + p.get("to_date") + " " + p.get("end_time"));
    }

    @Test
    public void posterEditsAnUnapprovedImageFeed() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        Activity details = open(home, row(openFeeds(home), "Classroom corner"), R.id.imageLayout);
        // The poster sees the unapproved state on the details screen too.
        assertTrue(texts(details.getWindow().getDecorView()).contains("Not approved"));
        Activity edit = open(details, details.findViewById(R.id.editBtn), View.NO_ID);
        // Classes are confirmed unchanged, keeping V-A ticked.
        keepClasses(edit);
        type(edit, R.id.etImageTitle, "Reading corner");
        edit.findViewById(R.id.submitBtn).performClick();
        until(edit::isFinishing);
        assertEquals("Reading corner", feed("5").get("name"));
        // The image list stays as it was, since only the title was edited.
        assertEquals("[corner.png]", names(feed("5")));
        // The edit's result goes back to the details screen, which then shows the new title.
        back(details, edit);
        until(() -> texts(details.getWindow().getDecorView()).contains("Reading corner"));
    }

    @Test
    public void posterEditsAnUnapprovedLinkFeed() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        Activity details = open(home, row(openFeeds(home), "Reading list"), R.id.richLinkLayout);
        Activity edit = open(details, details.findViewById(R.id.editBtn), View.NO_ID);
        keepClasses(edit);
        type(edit, R.id.titleEt, "Winter reading list");
        type(edit, R.id.etLink, "https://portal.example/files/pages/science-fair.html");
        edit.findViewById(R.id.submitBtn).performClick();
        until(edit::isFinishing);
        assertEquals("Winter reading list", feed("9").get("name"));
        assertEquals("https://portal.example/files/pages/science-fair.html", feed("9").get("link"));
        // The box starts from the feed's existing "1", so leaving it alone keeps comments allowed.
        assertEquals("1", feed("9").get("comment_allowed")); // the box starts from the feed's setting
        back(details, edit);
        until(() -> texts(details.getWindow().getDecorView()).contains("Winter reading list"));
    }

    @Test
    public void posterEditsAnUnapprovedPoll() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        Activity poll = open(home, row(openFeeds(home), "Favourite sport?"), R.id.participateBtn);
        Activity edit = open(poll, poll.findViewById(R.id.editBtn), View.NO_ID);
        keepClasses(edit);
        RecyclerView options = edit.findViewById(R.id.optionsRv);
        // The edit form loads the poll's two existing options before they can be changed.
        until(() -> options.getChildCount() == 2);
        ((TextView) options.getChildAt(1).findViewById(R.id.etPollOption)).setText("Hockey");
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 20);
        pickDateTime(edit, end, 9, 0);
        edit.findViewById(R.id.submitBtn).performClick();
        until(edit::isFinishing);
        Map<String, Object> p = (Map<String, Object>) feed("10").get("poll");
        // Only the second option is replaced. The stored end time becomes 09:00:00.
        assertEquals("[Football, Hockey] 09:00:00", p.get("options") + " " + p.get("end_time"));
        back(poll, edit);
        // The poll screen reloads from the returned result and shows the new option.
        until(() -> texts(poll.getWindow().getDecorView()).contains("Hockey"));
    }

    @Test
    public void posterDeletesAnUnapprovedFeed() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        RecyclerView rv = openFeeds(home);
        Activity details = open(home, row(rv, "Reading list"), R.id.richLinkLayout);
        details.findViewById(R.id.deleteBtn).performClick();
        // posBtn is the confirm button of the delete dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.posBtn).performClick();
        until(details::isFinishing);
        assertEquals("Feed deleted", ShadowToast.getTextOfLatestToast());
        // find returns null once the feed is gone from the store.
        assertEquals(null, feed("9"));
        back(home, details);
        // The returned result makes the list reload without the deleted row.
        until(() -> rv.getAdapter().getItemCount() == 3 && !texts(rv).contains("Reading list"));
    }

    @Test
    public void notificationHistoryRefreshedByAPull() throws Exception {
        Activity home = signIn(STUDENT);
        // Notifications are opened from the options button, with time moved on for the delayed
        // switch.
        home.findViewById(R.id.btOptionsNotifications).performClick();
        advance(300);
        until(() -> shown(home) instanceof Notifications);
        View screen = shown(home).getView();
        until(() -> texts(screen).contains("English: read chapter 4."));
        assertTrue(texts(screen).containsAll(java.util.Arrays.asList("Homework", "Date: 16-12-2026", "Winter break starts on 24 December.")));
        // The approval notice meant for staff is not shown to a student.
        assertFalse(texts(screen).contains("Classroom corner is waiting for approval."));
        // The store is shared with the code answering the app's calls, so it is changed under its
        // lock.
        synchronized (portal.Portal.store()) {
            // A copy of the first notification with new details is appended, so only a refresh can
            // show it.
            Map<String, Object> n = new java.util.LinkedHashMap<>((Map<String, Object>) ((List<Object>) portal.Portal.store().get("notifications")).get(0));
            n.put("details", "Maths: fractions");
            ((List<Object>) portal.Portal.store().get("notifications")).add(n);
        }
        pull(screen.findViewById(R.id.refreshLayout));
        until(() -> texts(screen).contains("Maths: fractions"));
    }

    // ---- rules and error paths ----

    @Test
    public void feedFormsCheckTheirFieldsBeforeSending() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        Activity add = openAddFeed(home);
        // The form checks fields in order and stops at the first failure: class, then image,
        // title, options and date.
        add.findViewById(R.id.submitBtn).performClick();
        assertEquals("Select class", ShadowToast.getTextOfLatestToast());
        pickClass(add);
        add.findViewById(R.id.submitBtn).performClick();
        assertEquals("Please add an image", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.rbLink).performClick();
        until(() -> add.findViewById(R.id.etLink) != null);
        settled();
        add.findViewById(R.id.submitBtn).performClick();
        assertEquals("Please add a title", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.rbPoll).performClick();
        until(() -> add.findViewById(R.id.etPollTitle) != null);
        settled();
        // The poll form is given its class before its own checks are reached.
        pickClass(add);
        add.findViewById(R.id.submitBtn).performClick();
        assertEquals("Blank options are not allowed", ShadowToast.getTextOfLatestToast());
        RecyclerView options = add.findViewById(R.id.optionsRv);
        ((TextView) options.getChildAt(0).findViewById(R.id.etPollOption)).setText("Yes");
        ((TextView) options.getChildAt(1).findViewById(R.id.etPollOption)).setText("No");
        type(add, R.id.etPollTitle, "Picnic?");
        add.findViewById(R.id.submitBtn).performClick();
        assertEquals("Select date and time", ShadowToast.getTextOfLatestToast());
        // A null from sent means no add request reached the server during any of these refusals.
        assertEquals(null, portal.Portal.sent("daily-feed-add"));
    }

    @Test
    public void subjectTeacherSeesApprovalStatesButNoPostButtonAndCannotLike() throws Exception {
        Activity home = signIn(SUBJECT_TEACHER);
        RecyclerView rv = openFeeds(home);
        assertEquals(View.GONE, shown(home).getView().findViewById(R.id.addFeedBtn).getVisibility());
        View sport = row(rv, "Favourite sport?");
        assertTrue(texts(sport).contains("Not approved"));
        sport.findViewById(R.id.llLike).performClick();
        assertEquals("Only students can like", ShadowToast.getTextOfLatestToast());
        // The refusal happens on the device, so no like request was sent.
        assertEquals(null, portal.Portal.sent("add-feed-like"));
    }

    @Test
    public void refreshingAFeedDeletedMeanwhileShowsTheServersMessage() throws Exception {
        Activity home = signIn(STUDENT);
        Activity details = open(home, row(openFeeds(home), "Science fair guide"), R.id.richLinkLayout);
        synchronized (portal.Portal.store()) {
            ((List<Object>) portal.Portal.store().get("feeds")).remove(feed("6"));
        }
        pull(details.findViewById(R.id.swipeRefreshLayout));
        until(() -> "Feed not found".equals(ShadowToast.getTextOfLatestToast()));
        // The screen keeps the content it already had when the refresh fails.
        assertTrue(texts(details.getWindow().getDecorView()).contains("Science fair guide"));
    }

    @Test
    public void aStudentWithNoFeedsSeesTheEmptyPicture() throws Exception {
        ((List<Object>) portal.Portal.store().get("feeds")).clear();
        Activity home = signIn(STUDENT);
        // Toasts from sign-in are cleared so the final null check sees only the feed screen's.
        ShadowToast.reset(); // the sign-in's own toasts
        home.findViewById(R.id.btFeedsD).performClick();
        advance(300);
        until(() -> shown(home) instanceof Feeds);
        View noData = shown(home).getView().findViewById(R.id.noDataLayout);
        until(() -> noData.getVisibility() == View.VISIBLE);
        // An empty list shows the no-data picture without any toast.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ----

    /** Waits until the screen's progress dialog is gone (its call answered). */
    static void settled() {
        // A null dialog counts as settled, for screens that never showed one.
        until(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Opens Feeds from the drawer and waits for its first page. */
    static RecyclerView openFeeds(Activity home) {
        home.findViewById(R.id.btFeedsD).performClick();
        // The clock is moved on so work posted with a delay after the drawer tap runs.
        advance(300);
        until(() -> shown(home) instanceof Feeds);
        RecyclerView rv = shown(home).getView().findViewById(R.id.rv);
        // The adapter type is checked because the list can hold another adapter before the feeds
        // arrive.
        until(() -> rv.getAdapter() instanceof FeedsRvAdapter && rv.getChildCount() > 0);
        return rv;
    }

    /**
     * Opens the list, taps its post button and waits for AddFeed's first call to finish before
     * returning it.
     */
    static Activity openAddFeed(Activity home) throws Exception {
        openFeeds(home);
        // View.NO_ID taps the post button itself.
        Activity add = open(home, shown(home).getView().findViewById(R.id.addFeedBtn), View.NO_ID);
        assertTrue(add instanceof AddFeed);
        settled();
        return add;
    }

    /** The list row showing this title, dragging the list up (between loads) until it shows. */
    static View row(RecyclerView rv, String title) {
        // A one-element array lets the lambda hand the found row out.
        View[] hit = {null};
        until(() -> {
            // The assignment inside return is non-null, so a match always ends the wait with true.
            for (int c = 0; c < rv.getChildCount(); c++) if (texts(rv.getChildAt(c)).contains(title)) return (hit[0] = rv.getChildAt(c)) != null;
            Dialog loading = ShadowDialog.getLatestDialog();
            // The list is dragged only while no loading dialog shows, so a page load is never
            // interrupted by another drag.
            if (loading == null || !loading.isShowing()) drag(rv, 300);
            return false;
        });
        return hit[0];
    }

    /** A finger moving up the list by dy pixels, then lifted. */
    static void drag(View v, int dy) {
        // All events share the current uptime as their down time, so they form one gesture.
        long t = SystemClock.uptimeMillis();
        // The finger starts at the middle of the width and nine tenths of the height, leaving room
        // to move up.
        float x = v.getWidth() / 2f, y = v.getHeight() * 0.9f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of dy/10 each, 20 ms apart. With dy 300 that is 30 pixels a step.
        for (int i = 1; i <= 10; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - dy * i / 10f, 0));
        // The lift comes well after the last move, keeping its speed low so the list stops near dy
        // rather than flinging on.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, x, y - dy, 0));
    }

    /** A finger pulling a swipe-refresh layout down. */
    static void pull(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        // The finger moves down from y 10 in ten steps of 60 pixels, ending at 610, 600 pixels in
        // all.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, 10 + 60 * i, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, 610, 0));
        // The clock is moved on so the refresh started by the gesture can begin.
        advance(300);
        // the spinner's settle animation does not run here: end it, as a frame would
        try {
            // View.onAnimationEnd is not public, so it is reached by reflection.
            java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = ((ViewGroup) v).getChildAt(i);
                // Only the child whose class is named CircleImageView, the spinner, is ended.
                if (c.getClass().getSimpleName().equals("CircleImageView")) end.invoke(c);
            }
        } catch (ReflectiveOperationException e) {
            // A reflection failure stops the test here rather than leaving the spinner stuck.
            throw new IllegalStateException(e);
        }
    }

    /** Taps the view (or the row's child with this id) and starts the activity that opens, its intent parcelled as the framework does. */
    static Activity open(Activity from, View view, int id) throws Exception {
        (id == View.NO_ID ? view : view.findViewById(id)).performClick();
        // peek waits without consuming, so the intent is still there for the next call.
        until(() -> shadowOf(from).peekNextStartedActivity() != null);
        // The parcel round-trip makes extras go through the same serialization as a real start.
        Intent intent = parcelled(shadowOf(from).getNextStartedActivity());
        // The activity class is read from the intent's component, then created, resumed and made
        // visible.
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().visible().get();
    }

    /** Hands the finished activity's result back to the one that started it. */
    static void back(Activity to, Activity from) {
        // The result intent may be null. Only a real one is parcelled.
        Intent data = shadowOf(from).getResultIntent();
        // from.getIntent() is handed back as the request, so the starter can match the result to
        // what it started.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), data == null ? null : parcelled(data));
    }

    /**
     * Copies an intent by writing it to a Parcel and reading it back.
     */
    static Intent parcelled(Intent i) {
        Parcel p = Parcel.obtain();
        try {
            i.writeToParcel(p, 0);
            // The read must start from the beginning of the parcel.
            p.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(p);
            // This class's loader lets the copy read the app's own Parcelable extras.
            copy.setExtrasClassLoader(FeedsTest.class.getClassLoader());
            return copy;
        } finally {
            // The parcel is recycled even when reading fails.
            p.recycle();
        }
    }

    /** Ticks the class V-A in SelectClasses and hands the choice back. */
    static void pickClass(Activity add) throws Exception {
        Activity select = open(add, add.findViewById(R.id.addClassesBtn), View.NO_ID);
        RecyclerView rv = select.findViewById(R.id.rv);
        // The teacher has one class, so the picker shows a single row.
        until(() -> rv.getChildCount() == 1);
        assertEquals("V-A", ((TextView) rv.getChildAt(0).findViewById(R.id.cb)).getText().toString());
        rv.getChildAt(0).findViewById(R.id.cb).performClick();
        // fabDone finishes the picker with its choice, which back then delivers.
        select.findViewById(R.id.fabDone).performClick();
        back(add, select);
        assertEquals("V-A", ((TextView) add.findViewById(R.id.classesTv)).getText().toString());
    }

    /** On an edit screen the picker offers the teacher's classes, the feed's own ticked, and hands them back. */
    static void keepClasses(Activity edit) throws Exception {
        // Any pending load on the edit screen is allowed to finish before the picker is opened.
        settle();
        Activity select = open(edit, edit.findViewById(R.id.addClassesBtn), View.NO_ID);
        RecyclerView rv = select.findViewById(R.id.rv);
        until(() -> rv.getChildCount() == 1);
        // The feed's own class comes ticked already, so nothing is tapped.
        assertTrue(((android.widget.CheckBox) rv.getChildAt(0).findViewById(R.id.cb)).isChecked());
        select.findViewById(R.id.fabDone).performClick();
        back(edit, select);
        assertEquals("V-A", ((TextView) edit.findViewById(R.id.classesTv)).getText().toString());
    }

    /**
     * Fills the date and then the time dialog, each taken as the latest dialog shown.
     */
    static void pickDateTime(Activity a, Calendar day, int hour, int minute) {
        a.findViewById(R.id.tvDateTime).performClick();
        // The date picker is the latest dialog right after the tap.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Time is moved on so the time dialog, opened after the date's OK, is shown.
        advance(20);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The final advance lets the chosen date and time reach the field.
        advance(20);
    }

    /** A picture in the phone's gallery, as the gallery hands it over (a content URI naming it). */
    static Uri galleryImage(String name) throws Exception {
        // Registers a FileProvider, writes a small PNG to app storage and returns its content URI.
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        // The authority equals the package name, matching the getUriForFile call below.
        info.authority = app.getPackageName();
        info.grantUriPermissions = true;
        Robolectric.buildContentProvider(FileProvider.class).create(info);
        File f = new File(app.getFilesDir(), name);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A 40 by 30 bitmap, compressed as PNG, serves as the image bytes.
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(png.toByteArray());
        }
        // The URI names the file through the provider just registered.
        Uri uri = FileProvider.getUriForFile(app, app.getPackageName(), f);
        // the bytes as a stream (a file descriptor cannot be opened here)
        shadowOf(app.getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    /** Another app on the phone that takes shares, and the storage permission granted. */
    static void shareTargets() {
        // Registers one outside activity that accepts single and multiple shares of any type.
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName target = new ComponentName("org.example.messages", "org.example.messages.Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addAction(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, filter);
    }

    /** The intent inside the chooser the activity started last. */
    static Intent chosen(Activity a) {
        // Consumes the last started intent and requires it to be a chooser.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real share intent is carried in the chooser's EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Returns the URI of the only download request, failing when there are none or several.
     */
    static String downloaded(Activity a) {
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        return shadowOf(shadowOf(dm).getRequest(0)).getUri().toString();
    }

    /**
     * Looks up a feed map by its "id" field in the store, or null when it is gone.
     */
    static Map<String, Object> feed(String id) {
        return portal.Portal.find("feeds", "id", id);
    }

    /**
     * Returns the poll's answers map, keyed by participant.
     */
    static Map<String, Object> answers(String id) {
        return (Map<String, Object>) ((Map<String, Object>) feed(id).get("poll")).get("answers");
    }

    static Map<String, Object> comment(String feedId, String id) {
        // Walks the feed's comments and returns the first with this id, or null when none matches.
        for (Object c : (List<Object>) feed(feedId).get("comments")) if (id.equals(((Map<String, Object>) c).get("id"))) return (Map<String, Object>) c;
        return null;
    }

    /**
     * Lists each document's fileName, in stored order, as a bracketed string.
     */
    static String names(Map<String, Object> f) {
        List<Object> out = new ArrayList<>();
        for (Object d : (List<Object>) f.get("documents")) out.add(((Map<String, Object>) d).get("fileName"));
        return out.toString();
    }
}
