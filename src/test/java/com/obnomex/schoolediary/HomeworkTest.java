/*
 * Runs the homework screens under Robolectric for a student, a class teacher and a subject
 * teacher. The tests cover listing, filtering, details, likes, comments, pins, attachments,
 * creating, editing, deleting, approving, submitting and reviewing, and check the views as well as
 * the Portal store and last requests. Each test signs in, reaches the list through homeworkList
 * and opens cards with open; both wait until the home activity shows the expected fragment.
 * Activities the app starts are built with nextFor, which records the starting intent in the
 * static lastStarted. giveBack reuses that intent, so it must follow the nextFor that opened the
 * activity being finished.
 */
package com.obnomex.schoolediary;

import static org.junit.Assert.assertEquals;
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
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Activities.AttachmentPhotoViewer;
import com.obnomex.schoolediary.Activities.HomeworkImages;
import com.obnomex.schoolediary.Activities.HomeworkSubmitEdit;
import com.obnomex.schoolediary.Activities.HwCDFilter;
import com.obnomex.schoolediary.Activities.ViewSubmittedHomework;
import com.obnomex.schoolediary.Fragments.CTComments;
import com.obnomex.schoolediary.Fragments.CreateHomework;
import com.obnomex.schoolediary.Fragments.Homework;
import com.obnomex.schoolediary.Fragments.HomeworkDetails;
import com.obnomex.schoolediary.Fragments.HomeworkListWithImages;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/** Homework: each job from Home as the role that may do it, then the checks they rest on. */
public class HomeworkTest extends AppTest {

    // ---- the list ----

    @Test
    public void studentReadsHomeworkPagedWithDots() throws Exception {
        // The first page holds 3 cards, and each card's dot image shows its state; the first is
        // hidden because that homework is not seen yet. Scrolling by 50 pixels asks for the next
        // page. The wait needs both 4 items and a bound holder for position 3 before that row is
        // read.
        Activity home = signIn(STUDENT);
        RecyclerView rv = homeworkList(home);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals(View.GONE, row(rv, 0, R.id.hwDotIv).getVisibility()); // Nouns: not seen yet
        assertEquals("Yesterday", ((TextView) row(rv, 0, R.id.dateTv)).getText().toString()); // Nouns: given yesterday
        assertDrawable(R.drawable.ic_hw_gray_dot, row(rv, 1, R.id.hwDotIv)); // Fractions: seen
        assertDrawable(R.drawable.ic_hw_purple_dot, row(rv, 2, R.id.hwDotIv)); // Tables: resubmit asked
        assertEquals(home.getColor(R.color.greenDark), ((TextView) row(rv, 0, R.id.tvHomeworkDate)).getCurrentTextColor());
        assertEquals(home.getColor(R.color.redPrimary), ((TextView) row(rv, 1, R.id.tvHomeworkDate)).getCurrentTextColor());
        assertEquals(View.GONE, row(rv, 0, R.id.tvHomeworkClassCode).getVisibility());
        rv.smoothScrollBy(0, 50);
        until(() -> rv.getAdapter().getItemCount() == 4 && rv.findViewHolderForAdapterPosition(3) != null);
        assertEquals("English", ((TextView) row(rv, 3, R.id.tvHomeworkTitle)).getText().toString());
        assertDrawable(R.drawable.ic_hw_green_dot, row(rv, 3, R.id.hwDotIv)); // Letter writing: completed
    }

    @Test
    public void teacherFiltersByClassSubjectAndSubmissionDate() throws Exception {
        // Choosing a class in HwCDFilter loads that class's subjects, so each tap first waits for
        // its text to appear. After apply, giveBack delivers the filter result and the list
        // reloads to one row. The last get-all-homework request carries the class code,
        // is_submission as the Long 1, and filter_date in LocalDate.toString form, yyyy-MM-dd.
        Activity home = signIn(CLASS_TEACHER);
        RecyclerView rv = homeworkList(home);
        assertEquals("V-A", ((TextView) row(rv, 0, R.id.tvHomeworkClassCode)).getText().toString());
        assertTrue(row(rv, 0, R.id.notApprovedTv).isShown()); // Decimals waits for approval
        shown(home).getView().findViewById(R.id.filterBtn).performClick();
        Activity filter = nextFor(home);
        assertTrue(filter instanceof HwCDFilter);
        until(() -> texts(filter.getWindow().getDecorView()).contains("VI-A"));
        tapText(filter, "V-A");
        until(() -> texts(filter.getWindow().getDecorView()).contains("Mathematics"));
        tapText(filter, "Mathematics");
        filter.findViewById(R.id.submissionCb).performClick();
        filter.findViewById(R.id.dateTv).performClick();
        pickDate(LocalDate.now().minusDays(2));
        filter.findViewById(R.id.applyFilterBtn).performClick();
        giveBack(home, filter);
        until(() -> ready(rv, 1));
        assertEquals("Mathematics", ((TextView) row(rv, 0, R.id.tvHomeworkTitle)).getText().toString());
        Map<String, Object> sent = portal.Portal.sent("get-all-homework");
        assertEquals("V-A", sent.get("class_code"));
        assertEquals(1L, sent.get("is_submission"));
        assertEquals(LocalDate.now().minusDays(2).toString(), sent.get("filter_date"));
    }

    @Test
    public void studentFilterKeepsTheirClassAfterClearing() throws Exception {
        // After clearing the filter and filtering by assignment date, the request must still carry
        // the student's own class code. The wait matches on filter_date, so the request asserted
        // is the filtered one and not the list's first load.
        Activity home = signIn(STUDENT);
        homeworkList(home);
        shown(home).getView().findViewById(R.id.filterBtn).performClick();
        Activity filter = nextFor(home);
        filter.findViewById(R.id.clearFilterBtn).performClick();
        filter.findViewById(R.id.assignmentCb).performClick();
        filter.findViewById(R.id.dateTv).performClick();
        pickDate(LocalDate.now().minusDays(2));
        filter.findViewById(R.id.applyFilterBtn).performClick();
        giveBack(home, filter);
        until(() -> LocalDate.now().minusDays(2).toString().equals(portal.Portal.sent("get-all-homework").get("filter_date")));
        assertEquals("V-A", portal.Portal.sent("get-all-homework").get("class_code"));
    }

    @Test
    public void studentLikesAndUnlikesFromTheList() throws Exception {
        // Each tap toggles the like. Each wait needs both the stored likes list and the icon to
        // agree, so a change in only one of them keeps it waiting.
        Activity home = signIn(STUDENT);
        RecyclerView rv = homeworkList(home);
        row(rv, 0, R.id.ivLike).performClick();
        until(() -> hw("1").get("likes").toString().contains("101") && drawableOf(row(rv, 0, R.id.ivLike)) == R.drawable.ic_liked);
        row(rv, 0, R.id.ivLike).performClick();
        until(() -> !hw("1").get("likes").toString().contains("101") && drawableOf(row(rv, 0, R.id.ivLike)) == R.drawable.ic_like);
    }

    // ---- details ----

    @Test
    public void studentOpensHomeworkMarkedSeenWithDaysLeftAndLikesIt() throws Exception {
        // Opening the card marks it seen in the store, and the deadline text counts the days left.
        // A like raises the count to 2. After going back, the test waits for 3 rows and a visible
        // dot, which must then be the gray seen dot.
        Activity home = signIn(STUDENT);
        RecyclerView rv = homeworkList(home);
        View details = open(home, rv, 0);
        until(() -> text(details, R.id.tvTopic).equals("Nouns"));
        assertEquals("3 days are left for submission.", text(details, R.id.tvDeadline));
        assertTrue(hw("1").get("seen").toString().contains("101"));
        details.findViewById(R.id.likeLayout).performClick();
        until(() -> text(details, R.id.tvLike).equals("2"));
        assertTrue(hw("1").get("likes").toString().contains("101"));
        back(home);
        until(() -> ready(rv, 3) && row(rv, 0, R.id.hwDotIv).isShown());
        assertDrawable(R.drawable.ic_hw_gray_dot, row(rv, 0, R.id.hwDotIv));
    }

    @Test
    public void teacherLikeShowsWhoLikedAndSaw() throws Exception {
        // For a teacher, the like area opens the who-liked dialog instead of adding a like, so the
        // count stays at 1. The dialog's list fills once its data arrives.
        Activity home = signIn(CLASS_TEACHER);
        View details = open(home, homeworkList(home), 1); // Nouns
        until(() -> text(details, R.id.tvTopic).equals("Nouns"));
        details.findViewById(R.id.likeLayout).performClick();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.rvWhoLiked) != null);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        until(() -> texts(dialog).contains("Diya Patel"));
        assertTrue(texts(dialog).contains("Aarav Sharma"));
        assertEquals("1", text(details, R.id.tvLike)); // the count did not change
    }

    @Test
    public void studentCommentsOnHomework() throws Exception {
        // The new comment becomes the second entry of the homework's comments list, and the
        // counter goes from 1 to 2.
        Activity home = signIn(STUDENT);
        View details = open(home, homeworkList(home), 0);
        until(() -> text(details, R.id.tvComment).equals("1"));
        details.findViewById(R.id.commentLayout).performClick();
        answerDialog("Done in ink & pencil");
        until(() -> text(details, R.id.tvComment).equals("2"));
        assertEquals("Done in ink & pencil", comments("1").get(1).get("description"));
    }

    @Test
    public void studentEditsOwnCommentInTheThread() throws Exception {
        // On the student's own comment, the reply button is hidden and edit opens the same comment
        // dialog. Saving replaces the first comment's description both in the store and in the
        // thread.
        Activity home = signIn(STUDENT);
        View details = open(home, homeworkList(home), 1); // Fractions, already commented
        until(() -> text(details, R.id.tvTopic).equals("Fractions"));
        assertDrawable(R.drawable.ic_commented, details.findViewById(R.id.ivComment)); // not yet completed
        details.findViewById(R.id.commentLayout).performClick();
        until(() -> shown(home) instanceof CTComments && shown(home).getView() != null);
        RecyclerView rv = shown(home).getView().findViewById(R.id.rvComments);
        until(() -> rv.findViewHolderForAdapterPosition(0) != null);
        assertEquals(View.GONE, row(rv, 0, R.id.btReply).getVisibility());
        row(rv, 0, R.id.btEdit).performClick();
        answerDialog("Is exercise 4 included?");
        until(() -> "Is exercise 4 included?".equals(comments("2").get(0).get("description")));
        until(() -> texts(rv).contains("Is exercise 4 included?"));
    }

    @Test
    public void teacherRepliesToAComment() throws Exception {
        // The teacher sees reply but not edit. Each reply is added to the comment's reply list
        // with the teacher's name, and a second reply leaves the first still listed.
        Activity home = signIn(CLASS_TEACHER);
        View details = open(home, homeworkList(home), 1); // Nouns
        until(() -> text(details, R.id.tvComment).equals("1"));
        details.findViewById(R.id.commentLayout).performClick();
        until(() -> shown(home) instanceof CTComments && shown(home).getView() != null);
        RecyclerView rv = shown(home).getView().findViewById(R.id.rvComments);
        until(() -> rv.findViewHolderForAdapterPosition(0) != null);
        assertEquals(View.GONE, row(rv, 0, R.id.btEdit).getVisibility());
        row(rv, 0, R.id.btReply).performClick();
        answerDialog("Use a pen, please.");
        until(() -> texts(rv).contains("Use a pen, please."));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> replies = (List<Map<String, Object>>) comments("1").get(0).get("reply");
        assertEquals("Meera Nair", replies.get(0).get("name"));
        row(rv, 0, R.id.btReply).performClick();
        answerDialog("Bring a ruler too.");
        until(() -> texts(rv).contains("Bring a ruler too."));
        assertTrue(texts(rv).contains("Use a pen, please.")); // earlier replies stay listed
    }

    @Test
    public void studentPinsHomeworkAndFindsItInPinnedMessages() throws Exception {
        // The fourth card arrives only with page 2, so the list is scrolled first. Pinning
        // switches the pin icon and the pinned list shows one item. After going back to the
        // details, unpinning switches the icon back. The pins list must then be empty, and list
        // also reports a missing key as empty.
        Activity home = signIn(STUDENT);
        RecyclerView rv = homeworkList(home);
        rv.smoothScrollBy(0, 50); // page 2
        until(() -> rv.getAdapter().getItemCount() == 4);
        View details = open(home, rv, 3);
        until(() -> text(details, R.id.tvTopic).equals("Letter writing"));
        details.findViewById(R.id.layoutPin).performClick();
        until(() -> drawableOf(details.findViewById(R.id.ivPin)) == R.drawable.ic_pin_added);
        home.findViewById(R.id.btOptionsPinnedMessages).performClick();
        advance(300);
        RecyclerView pinned = child(home, com.obnomex.schoolediary.Fragments.PinnedHomeworks.class).findViewById(R.id.rvPinnedHomeworks);
        until(() -> pinned.getAdapter() != null && pinned.getAdapter().getItemCount() == 1);
        back(home);
        until(() -> shown(home) instanceof HomeworkDetails);
        details.findViewById(R.id.layoutPin).performClick();
        until(() -> drawableOf(details.findViewById(R.id.ivPin)) == R.drawable.ic_push_pin);
        assertTrue(list("pins").isEmpty());
    }

    @Test
    public void attachmentsOpenTheImageAndDownloadThePdf() throws Exception {
        // The first attachment opens AttachmentPhotoViewer. The second has a download button whose
        // tap enqueues a DownloadManager request for that file's URL; the write permission is
        // granted before the details open.
        Activity home = signIn(STUDENT);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View details = open(home, homeworkList(home), 0);
        RecyclerView rv = details.findViewById(R.id.rvAttachments);
        until(() -> rv.getAdapter() != null && rv.findViewHolderForAdapterPosition(1) != null);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity viewer = nextFor(home);
        assertTrue(viewer instanceof AttachmentPhotoViewer);
        row(rv, 1, R.id.btDownload).performClick();
        DownloadManager dm = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("https://portal.example/files/homework/notes.pdf", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
    }

    // ---- create, edit, delete ----

    @Test
    public void classTeacherCreatesAndPublishesHomeworkWithAnAttachment() throws Exception {
        // The home tile opens a dialog with Create already selected. Class position 1 and English
        // are chosen, all students are added, and one gallery image is attached, taking the file
        // list from one tile to two. The new homework is stored with id 7 and approved 1. It has
        // comment_enable 1 after the checkbox tap, and the document's oname is the file name
        // without its extension.
        Activity home = signIn(CLASS_TEACHER);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.findViewById(R.id.llHw).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick(); // "Create" is preselected
        View form = createForm(home, 1, "English");
        chooseAllStudents(home, form);
        type(form, R.id.etTopic, "Pronouns");
        type(form, R.id.etChapter, "4");
        type(form, R.id.etPage, "30");
        type(form, R.id.etDetails, "Fill in the blanks with pronouns.");
        form.findViewById(R.id.cbAllowComments).performClick();
        RecyclerView files = form.findViewById(R.id.rv);
        until(() -> files.findViewHolderForAdapterPosition(0) != null);
        row(files, 0, R.id.overlayIv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.galleryTv).performClick();
        pick(home, "answer1.png");
        until(() -> files.getAdapter().getItemCount() == 2);
        form.findViewById(R.id.tvSubmit).performClick();
        until(() -> hw("7") != null && !(shown(home) instanceof CreateHomework));
        Map<String, Object> h = hw("7");
        assertEquals("Pronouns", h.get("topic"));
        assertEquals("1", h.get("approved")); // the class teacher's own class
        assertEquals("[5101, 5102]", h.get("students").toString());
        assertEquals("1", h.get("comment_enable"));
        assertEquals("answer1", ((Map<?, ?>) ((List<?>) h.get("documents")).get(0)).get("oname"));
        assertEquals("Homework successfully published", ShadowToast.getTextOfLatestToast());
        RecyclerView rv = homeworkList(home);
        assertEquals("English", ((TextView) row(rv, 0, R.id.tvHomeworkTitle)).getText().toString());
        assertTrue(row(rv, 0, R.id.approvedByLL).isShown());
    }

    @Test
    public void subjectTeacherSavesADraft() throws Exception {
        // The subject teacher reaches the form through the list's floating button. Saving as a
        // draft stores is_draft 1 and approved 0 and returns to the Homework list.
        Activity home = signIn(SUBJECT_TEACHER);
        homeworkList(home);
        shown(home).getView().findViewById(R.id.fabHW).performClick();
        View form = createForm(home, 1, "Mathematics");
        chooseAllStudents(home, form);
        type(form, R.id.etTopic, "Shapes");
        type(form, R.id.etDetails, "Draw four shapes.");
        form.findViewById(R.id.tvSaveAsDraft).performClick();
        until(() -> hw("7") != null && shown(home) instanceof Homework);
        assertEquals("1", hw("7").get("is_draft"));
        assertEquals("0", hw("7").get("approved"));
        assertEquals("Home successfully saved to draft!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void createFormChecksTopicSubjectAndDates() throws Exception {
        // The checks run in a fixed order. An empty topic is reported first; with a topic but no
        // class, the subject prompt comes next. With class and subject chosen, a submission date
        // earlier than the assignment date is refused. None of these sends add-homework.
        Activity home = signIn(CLASS_TEACHER);
        home.findViewById(R.id.llHw).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
        until(() -> shown(home) instanceof CreateHomework && shown(home).getView() != null);
        View form = shown(home).getView();
        Spinner classes = form.findViewById(R.id.spinClass);
        until(() -> classes.getAdapter() != null && classes.getAdapter().getCount() == 3);
        form.findViewById(R.id.tvSubmit).performClick();
        assertEquals(home.getString(R.string.topicCanNotBeLeftBlank), ShadowToast.getTextOfLatestToast());
        type(form, R.id.etTopic, "Verbs");
        until(() -> ((Spinner) form.findViewById(R.id.spinSubject)).getSelectedView() != null);
        form.findViewById(R.id.tvSubmit).performClick(); // no class: the subject prompt is what the check meets
        assertEquals(home.getString(R.string.pleaseSelectSubject), ShadowToast.getTextOfLatestToast());
        createForm(home, 1, "English");
        type(form, R.id.etDetails, "Underline the verbs.");
        form.findViewById(R.id.tvAssignmentDate).performClick();
        pickDate(LocalDate.now().plusDays(3));
        form.findViewById(R.id.tvSubmissionDate).performClick();
        LocalDate before = LocalDate.now().plusDays(1); // past the picker's minimum
        // The listener is called directly because the day lies before the submission picker's
        // minimum, which the picker itself would not offer. Months are zero-based, hence
        // getMonthValue() - 1.
        shadowOf((DatePickerDialog) ShadowDialog.getLatestDialog()).getOnDateSetListenerCallback()
                .onDateSet(null, before.getYear(), before.getMonthValue() - 1, before.getDayOfMonth());
        form.findViewById(R.id.tvSubmit).performClick();
        assertEquals("Submission date can not before assignment date!", ShadowToast.getTextOfLatestToast());
        assertEquals(null, portal.Portal.sent("add-homework"));
    }

    @Test
    public void subjectTeacherEditsPendingHomework() throws Exception {
        // Position 1 is the pending card, which shows an edit button. The form is filled from the
        // stored homework, so the wait needs a subject chosen past position 0 and the old topic in
        // place. After saving, the topic changes while approved stays 0 and the students list is
        // unchanged.
        Activity home = signIn(SUBJECT_TEACHER);
        View details = open(home, homeworkList(home), 1); // Decimals, pending
        until(() -> text(details, R.id.tvTopic).equals("Decimals") && details.findViewById(R.id.btEdit).isShown());
        assertEquals(home.getString(R.string.pending), text(details, R.id.tvHomeworkStatus));
        details.findViewById(R.id.btEdit).performClick();
        until(() -> shown(home) instanceof CreateHomework && shown(home).getView() != null);
        View form = shown(home).getView();
        Spinner subjects = form.findViewById(R.id.spinSubject);
        until(() -> subjects.getSelectedItemPosition() > 0 && text(form, R.id.etTopic).equals("Decimals"));
        type(form, R.id.etTopic, "Decimals and money");
        form.findViewById(R.id.tvSubmit).performClick();
        until(() -> shown(home) instanceof HomeworkDetails);
        assertEquals("Decimals and money", hw("3").get("topic"));
        assertEquals("0", hw("3").get("approved"));
        assertEquals("[5101, 5102]", hw("3").get("students").toString());
        assertEquals("Homework successfully updated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subjectTeacherDeletesADraftThatCannotBePinned() throws Exception {
        // The draft card shows its draft label, and pinning a draft is refused with a toast.
        // Delete asks for confirmation; after Yes, hw returns null and the list reloads to 3 rows
        // without that card's subject.
        Activity home = signIn(SUBJECT_TEACHER);
        RecyclerView rv = homeworkList(home);
        assertTrue(row(rv, 0, R.id.tvDraft).isShown());
        View details = open(home, rv, 0); // Plants, a draft
        until(() -> text(details, R.id.tvTopic).equals("Plants"));
        details.findViewById(R.id.layoutPin).performClick();
        assertEquals(home.getString(R.string.canNotPinDraftHw), ShadowToast.getTextOfLatestToast());
        details.findViewById(R.id.ivDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btYes).performClick();
        until(() -> hw("4") == null && shown(home) instanceof Homework);
        until(() -> ready(rv, 3) && !texts(rv).contains("Science"));
    }

    @Test
    public void teacherSeesWhichStudentsCompleted() throws Exception {
        // The done counter reads 1. Its dialog marks the submitting student's row with a green
        // tick and leaves the other row's image without a drawable.
        Activity home = signIn(SUBJECT_TEACHER);
        View details = open(home, homeworkList(home), 2); // Fractions
        until(() -> text(details, R.id.tvTopic).equals("Fractions"));
        assertEquals("1", text(details, R.id.tvHwDone));
        details.findViewById(R.id.btHomeworkDone).performClick();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.rvWhoLiked) != null);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        until(() -> texts(dialog).contains("Diya Patel"));
        assertTrue(texts(dialog).contains(home.getString(R.string.submitted_homework_list)));
        RecyclerView rv = dialog.findViewById(R.id.rvWhoLiked);
        assertDrawable(R.drawable.ic_tick_green, row(rv, 0, R.id.ivLike)); // Aarav submitted
        assertEquals(null, ((ImageView) row(rv, 1, R.id.ivLike)).getDrawable());
    }

    // ---- approval ----

    @Test
    public void classTeacherListsPendingHomeworkByDate() throws Exception {
        // The approval tab lists one pending homework. The date filter's minimum must equal the
        // active session's start, which is stored as dd-MM-yyyy and compared as a LocalDate in the
        // device's zone. Picking yesterday shows the empty layout and the Yesterday label; picking
        // today brings the card back.
        Activity home = signIn(CLASS_TEACHER);
        View approval = approvalTab(home);
        RecyclerView rv = approval.findViewById(R.id.rvHomework);
        until(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1);
        approval.findViewById(R.id.filterBtn).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String start = portal.Portal.str(portal.Portal.find("sessions", "active_status", "1").get("session_start"));
        assertEquals(LocalDate.parse(start, java.time.format.DateTimeFormatter.ofPattern("dd-MM-yyyy")), java.time.Instant.ofEpochMilli(picker.getDatePicker().getMinDate()).atZone(java.time.ZoneId.systemDefault()).toLocalDate());
        pickDate(LocalDate.now().minusDays(1));
        until(() -> approval.findViewById(R.id.noDataLayout).isShown());
        assertEquals(home.getString(R.string.yesterday), text(approval, R.id.dateTv));
        approval.findViewById(R.id.filterBtn).performClick();
        pickDate(LocalDate.now());
        until(() -> rv.isShown() && rv.findViewHolderForAdapterPosition(0) != null);
        assertEquals("Mathematics", ((TextView) row(rv, 0, R.id.tvHomeworkTitle)).getText().toString());
    }

    @Test
    public void classTeacherApprovesHomework() throws Exception {
        // Opened from the approval tab, the pending card's status reads Approve now. Tapping the
        // status approves it, and the store gets approved 1 and an approve_by value.
        Activity home = signIn(CLASS_TEACHER);
        View approval = approvalTab(home);
        RecyclerView rv = approval.findViewById(R.id.rvHomework);
        until(() -> rv.getAdapter() != null && rv.findViewHolderForAdapterPosition(0) != null);
        View details = open(home, rv, 0);
        until(() -> text(details, R.id.tvTopic).equals("Decimals"));
        assertEquals(home.getString(R.string.approveNow), text(details, R.id.tvHomeworkStatus));
        details.findViewById(R.id.tvHomeworkStatus).performClick();
        until(() -> text(details, R.id.tvHomeworkStatus).equals(home.getString(R.string.approved)));
        assertEquals("1", hw("3").get("approved"));
        assertEquals("11", hw("3").get("approve_by"));
    }

    // ---- submissions ----

    @Test
    public void studentSubmitsHomeworkWithTwoPhotos() throws Exception {
        // Submitting without a description is refused first. Each loop pass taps the last tile,
        // which is the add tile, so last is recomputed after every pick; two picks leave 3 items.
        // The stored submission must hold 2 documents whose uploaded contents differ. After
        // giveBack, the button switches to view submitted homework.
        Activity home = signIn(STUDENT);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        View details = open(home, homeworkList(home), 0);
        until(() -> text(details, R.id.btSubmitHomework).equals(home.getString(R.string.submit_homework)));
        details.findViewById(R.id.btSubmitHomework).performClick();
        Activity submit = nextFor(home);
        assertTrue(submit instanceof HomeworkSubmitEdit);
        submit.findViewById(R.id.submitBtn).performClick();
        assertEquals(home.getString(R.string.description_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        RecyclerView photos = submit.findViewById(R.id.rv);
        for (String name : new String[]{"answer1.png", "answer2.png"}) {
            int last = photos.getAdapter().getItemCount() - 1;
            until(() -> photos.findViewHolderForAdapterPosition(last) != null);
            row(photos, last, R.id.overlayIv).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.galleryTv).performClick();
            pick(submit, name);
        }
        assertEquals(3, photos.getAdapter().getItemCount());
        type(submit, R.id.etDesc, "Nouns underlined on both pages.");
        submit.findViewById(R.id.submitBtn).performClick();
        until(submit::isFinishing);
        Map<String, Object> s = portal.Portal.find("homework_submissions", "homework_id", "1");
        assertEquals("Nouns underlined on both pages.", s.get("description"));
        List<?> docs = (List<?>) s.get("documents");
        assertEquals(2, docs.size());
        @SuppressWarnings("unchecked")
        Map<String, Object> uploads = (Map<String, Object>) portal.Portal.store().get("uploads");
        assertTrue(!uploads.get(((Map<?, ?>) docs.get(0)).get("file")).equals(uploads.get(((Map<?, ?>) docs.get(1)).get("file"))));
        giveBack(home, submit);
        until(() -> text(details, R.id.btSubmitHomework).equals(home.getString(R.string.view_submitted_homework)));
    }

    @Test
    public void studentResubmitsWhenTheTeacherAsks() throws Exception {
        // The Tables card asks for a resubmit, and the form opens with the earlier description and
        // the teacher's comment. The stored submission goes back to is_completed 0 with one
        // document. The image file sent must begin with the Base64 form of a PNG header.
        Activity home = signIn(STUDENT);
        View details = open(home, homeworkList(home), 2); // Tables
        until(() -> text(details, R.id.btSubmitHomework).equals(home.getString(R.string.resubmit)));
        details.findViewById(R.id.btSubmitHomework).performClick();
        Activity submit = nextFor(home);
        until(() -> text(submit.getWindow().getDecorView(), R.id.etDesc).equals("Tables written."));
        assertEquals("Please write the table of 13 again.", text(submit.getWindow().getDecorView(), R.id.tvTeacherComment));
        type(submit, R.id.etDesc, "Tables of 12 and 13 written again.");
        com.squareup.picasso.Picasso.get().invalidate("https://portal.example/files/homework/answer2.png"); // the kept photo left the image cache
        submit.findViewById(R.id.submitBtn).performClick();
        until(submit::isFinishing);
        Map<String, Object> s = portal.Portal.find("homework_submissions", "id", "3");
        assertEquals("0", s.get("is_completed"));
        assertEquals("Tables of 12 and 13 written again.", s.get("description"));
        assertEquals(1, ((List<?>) s.get("documents")).size()); // the app sends the kept photo again, re-encoded
        Map<?, ?> kept = (Map<?, ?>) ((List<?>) portal.Portal.sent("add-student-submitted-homework").get("image_files")).get(0);
        assertTrue(portal.Portal.str(kept.get("file")).startsWith("iVBOR")); // with its data, a PNG in Base64
    }

    @Test
    public void studentViewsOwnSubmissionWithTheTeachersComment() throws Exception {
        // For the student, the submission screen shows the teacher's comment, the student's own
        // description and the teacher's name. It hides the approval controls and lists 2
        // documents.
        Activity home = signIn(STUDENT);
        View details = open(home, homeworkList(home), 1); // Fractions
        until(() -> text(details, R.id.btSubmitHomework).equals(home.getString(R.string.view_submitted_homework)));
        details.findViewById(R.id.btSubmitHomework).performClick();
        Activity view = nextFor(home);
        assertTrue(view instanceof ViewSubmittedHomework);
        View root = view.getWindow().getDecorView();
        until(() -> text(root, R.id.tvTeacherComment).equals("Check sum 4 again."));
        assertEquals("All six sums are done.", text(root, R.id.studentDescription));
        assertEquals("Rohan Das", text(root, R.id.tvTeacher));
        assertEquals(View.GONE, view.findViewById(R.id.approvalLayout).getVisibility());
        RecyclerView docs = view.findViewById(R.id.rv);
        until(() -> docs.getAdapter().getItemCount() == 2);
    }

    @Test
    public void teacherReviewsSubmissionsCommentsAndAsksForResubmit() throws Exception {
        // For the teacher, the submit button opens the list of submissions with images. Approving
        // with a comment stores the comment but leaves is_completed 0. Rejecting with a comment
        // sets it to 2 and hides the reject button on that row.
        Activity home = signIn(SUBJECT_TEACHER);
        View details = open(home, homeworkList(home), 2); // Fractions
        until(() -> text(details, R.id.tvTopic).equals("Fractions"));
        details.findViewById(R.id.btSubmitHomework).performClick();
        until(() -> shown(home) instanceof HomeworkListWithImages && shown(home).getView() != null);
        RecyclerView rv = shown(home).getView().findViewById(R.id.rv);
        until(() -> rv.findViewHolderForAdapterPosition(0) != null);
        assertTrue(texts(rv).contains("Aarav Sharma"));
        assertTrue(texts(rv).contains("All six sums are done."));
        row(rv, 0, R.id.approveBtn).performClick();
        answerDialog("Sum 4 is right now.");
        until(() -> "Sum 4 is right now.".equals(submission("1").get("teacher_comment")));
        assertEquals("0", submission("1").get("is_completed"));
        row(rv, 0, R.id.rejectBtn).performClick();
        answerDialog("Please show the working.");
        until(() -> "2".equals(submission("1").get("is_completed")) && !row(rv, 0, R.id.rejectBtn).isShown());
    }

    @Test
    public void submittedImagesFullScreenDownloadAndShare() throws Exception {
        Activity home = signIn(STUDENT);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View details = open(home, homeworkList(home), 1);
        until(() -> text(details, R.id.btSubmitHomework).equals(home.getString(R.string.view_submitted_homework)));
        details.findViewById(R.id.btSubmitHomework).performClick();
        Activity view = nextFor(home);
        RecyclerView docs = view.findViewById(R.id.rv);
        until(() -> docs.findViewHolderForAdapterPosition(1) != null);
        row(docs, 1, R.id.iv).performClick();
        Activity images = nextFor(view);
        assertTrue(images instanceof HomeworkImages);
        images.findViewById(R.id.ivDownload).performClick();
        DownloadManager dm = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("https://portal.example/files/homework/answer2.png", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, shareApp());
        images.findViewById(R.id.ivShare).performClick();
        Intent chooser = shadowOf(images).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        List<Uri> streams = shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        until(() -> streams.size() == 1);
        assertTrue(streams.get(0).toString().endsWith("/shared/page2"));
    }

    // ---- helpers ----

    static RecyclerView homeworkList(Activity home) {
        // Opens Homework from the drawer, with advance(300) covering the drawer's delayed open.
        // The list is returned only when ready sees at least one laid-out row, so an empty
        // homework list keeps this waiting.
        home.findViewById(R.id.btDrawerHomeWork).performClick();
        advance(300);
        until(() -> shown(home) instanceof Homework && shown(home).getView() != null);
        RecyclerView rv = shown(home).getView().findViewById(R.id.rvHomework);
        until(() -> ready(rv, -1));
        return rv;
    }

    /** The list shows its own rows (not the loading placeholder), n of them (any when n < 0), laid out. */
    static boolean ready(RecyclerView rv, int n) {
        // For example, ready(rv, 3) needs an adapter whose class is in the app's own package, so a
        // library placeholder fails. It also needs exactly 3 items, and either a bound holder for
        // position 2 or some laid-out children with no layout pending. With n < 0, any count above
        // 0 will do; with 0 items, the layout part is skipped.
        RecyclerView.Adapter<?> a = rv.getAdapter();
        return a != null && a.getClass().getName().startsWith("com.obnomex") && (n < 0 ? a.getItemCount() > 0 : a.getItemCount() == n)
                && (a.getItemCount() == 0 || rv.findViewHolderForAdapterPosition(a.getItemCount() - 1) != null || rv.getChildCount() > 0 && !rv.isLayoutRequested());
    }

    /**
     * Taps the approval tile and returns the view of the CTHomeworkApproval tab once it exists.
     */
    static View approvalTab(Activity home) {
        home.findViewById(R.id.llCtApproval).performClick();
        return child(home, com.obnomex.schoolediary.Fragments.CTHomeworkApproval.class);
    }

    /** The view of a tab (a child fragment) of the screen shown. */
    static View child(Activity home, Class<?> tab) {
        // The one-element array lets the lambda keep its match. Each poll scans the shown
        // fragment's child fragments and keeps the last instance of the tab class that already has
        // a view.
        Fragment[] f = {null};
        until(() -> {
            if (shown(home) != null && shown(home).isAdded())
                for (Fragment c : shown(home).getChildFragmentManager().getFragments()) if (tab.isInstance(c) && c.getView() != null) f[0] = c;
            return f[0] != null;
        });
        return f[0].getView();
    }

    /** Taps a homework card and returns the details screen's view. */
    static View open(Activity home, RecyclerView rv, int pos) {
        // settle runs both before the lookup and after the details fragment appears. The click
        // goes to the card view inside the row, not to the row itself.
        settle();
        until(() -> rv.findViewHolderForAdapterPosition(pos) != null);
        rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.card).performClick();
        until(() -> shown(home) instanceof HomeworkDetails && shown(home).getView() != null);
        settle();
        return shown(home).getView();
    }

    /**
     * Presses back on the home activity, then runs one wait whose condition is already true.
     */
    static void back(Activity home) {
        home.onBackPressed();
        until(() -> true);
    }

    /**
     * The holder for pos must already be bound; otherwise findViewHolderForAdapterPosition returns
     * null and this throws, which is why callers wait for it first.
     */
    static View row(RecyclerView rv, int pos, int id) {
        return rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(id);
    }

    /**
     * Sets the text directly on the TextView or EditText, without any key events.
     */
    static void type(View root, int id, String s) {
        ((TextView) root.findViewById(id)).setText(s);
    }

    /**
     * Returns the resource id that Robolectric's shadow records for the drawable the ImageView
     * holds; a view without a drawable fails here.
     */
    static int drawableOf(View iv) {
        return shadowOf(((ImageView) iv).getDrawable()).getCreatedFromResId();
    }

    static void assertDrawable(int res, View iv) {
        assertEquals(res, drawableOf(iv));
    }

    /**
     * Waits until a visible TextView with exactly this text exists anywhere in the window, then
     * taps it.
     */
    static void tapText(Activity a, String s) {
        until(() -> find(a.getWindow().getDecorView(), s) != null);
        find(a.getWindow().getDecorView(), s).performClick();
    }

    /**
     * Searches depth-first in child order and returns the first shown TextView whose text equals
     * s, or null. contentEquals compares against the CharSequence, so spanned text matches too.
     */
    static View find(View v, String s) {
        if (v instanceof TextView && v.isShown() && s.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = find(((android.view.ViewGroup) v).getChildAt(i), s);
                if (f != null) return f;
            }
        return null;
    }

    /** Types into the comment dialog (dialog_comment) and taps OK. */
    static void answerDialog(String s) {
        // The comment dialog is recognised by its etComment field. After OK, the helper calls
        // advance(300), as the drawer helpers do after a tap.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.etComment) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.etComment)).setText(s);
        d.findViewById(R.id.btOk).performClick();
        advance(300);
    }

    /**
     * DatePicker months run from 0, so getMonthValue() - 1 is used. The positive button confirms
     * the day, and the helper returns only once the dialog has closed.
     */
    static void pickDate(LocalDate day) {
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> !d.isShowing());
    }

    /** The form with a class (by position) and a subject chosen as a user would in the spinners. */
    static View createForm(Activity home, int classPos, String subject) {
        // The subject wait requires indexOf to be above 0, so a name at position 0 and a missing
        // name (-1) both keep it waiting. The final wait checks the spinner's selected view, whose
        // name field must read the subject.
        until(() -> shown(home) instanceof CreateHomework && shown(home).getView() != null);
        View form = shown(home).getView();
        Spinner classes = form.findViewById(R.id.spinClass), subjects = form.findViewById(R.id.spinSubject);
        until(() -> classes.getAdapter() != null && classes.getAdapter().getCount() > classPos);
        classes.setSelection(classPos);
        until(() -> subjects.getAdapter() != null && indexOf(subjects, subject) > 0);
        subjects.setSelection(indexOf(subjects, subject));
        until(() -> subject.equals(((TextView) subjects.getSelectedView().findViewById(R.id.name)).getText().toString()));
        return form;
    }

    /**
     * Searches linearly by ModelForNameAndId name and returns -1 when the name is absent. Every
     * adapter item is cast, so an item of another type throws.
     */
    static int indexOf(Spinner s, String name) {
        for (int i = 0; i < s.getAdapter().getCount(); i++)
            if (name.equals(((com.obnomex.schoolediary.Models.ModelForNameAndId) s.getAdapter().getItem(i)).getName())) return i;
        return -1;
    }

    /**
     * A tap before the class's students have loaded starts nothing, so the tap is repeated on each
     * poll until an activity start is queued. In the student list, both expected rows are selected
     * at once, and done returns the choice through giveBack.
     */
    static void chooseAllStudents(Activity home, View form) throws Exception {
        until(() -> { // tapped again while the class's students are still loading ("Select class first!")
            form.findViewById(R.id.tvAddRecipients).performClick();
            return shadowOf(home).peekNextStartedActivity() != null;
        });
        Activity students = nextFor(home);
        until(() -> ((RecyclerView) students.findViewById(R.id.rvStdList)).getAdapter().getItemCount() == 2);
        students.findViewById(R.id.cbSelectAll).performClick();
        students.findViewById(R.id.fabDone).performClick();
        giveBack(home, students);
    }

    /**
     * Written by nextFor and read by giveBack; pick and the other helpers leave it unchanged.
     */
    static Intent lastStarted;

    /** Starts the activity that this one started, keeping its intent for giveBack. */
    static Activity nextFor(Activity from) throws Exception {
        // Peeking keeps the started intent queued while lastStarted records it; follow from
        // AppTest then returns the started activity.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        lastStarted = shadowOf(from).peekNextStartedActivity();
        return follow(from);
    }

    /** Hands the finished activity's result to the one that started it, as the framework would. */
    static void giveBack(Activity to, Activity done) {
        // The finished activity must already be finishing. Its result code and data go back with
        // the intent from the latest nextFor, so a nextFor for another activity in between would
        // pair the result with the wrong intent.
        assertTrue(done.isFinishing());
        shadowOf(to).receiveResult(lastStarted, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        until(() -> true);
    }

    /** The gallery returns a picked file: the seed's image, offered through the app's own file provider. */
    static void pick(Activity from, String name) throws Exception {
        // Takes the ACTION_GET_CONTENT request off the queue and copies the named image from the
        // test resources under /files/homework into the app's files dir in 4096-byte chunks. The
        // loop ends when read returns 0 or -1. The image is returned as a FileProvider URI whose
        // authority is the package name, with the provider registered first so the URI can be
        // resolved.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent request = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        Context ctx = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FileProvider.class);
        File f = new File(ctx.getFilesDir(), name);
        try (InputStream in = HomeworkTest.class.getResourceAsStream("/files/homework/" + name); FileOutputStream out = new FileOutputStream(f)) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        }
        shadowOf(from).receiveResult(request, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(ctx, ctx.getPackageName(), f)));
        until(() -> true);
    }

    /**
     * Builds a minimal resolve entry naming an outside package and activity; only these two
     * activityInfo fields are set.
     */
    static android.content.pm.ResolveInfo shareApp() {
        android.content.pm.ResolveInfo ri = new android.content.pm.ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo();
        ri.activityInfo.packageName = "com.example.share";
        ri.activityInfo.name = "Share";
        return ri;
    }

    /**
     * Returns the stored list for key, or a new empty list when the key is absent, so a removed
     * key and an emptied list look the same to callers.
     */
    @SuppressWarnings("unchecked")
    static List<Object> list(String key) {
        return (List<Object>) portal.Portal.store().getOrDefault(key, new java.util.ArrayList<>());
    }

    /**
     * Returns the homework map with a matching id; the tests treat null as deleted or not yet
     * created.
     */
    static Map<String, Object> hw(String id) {
        return portal.Portal.find("homework", "id", id);
    }

    /**
     * Looks up a submission by its own id, unlike the homework_id lookup used when checking a new
     * submission.
     */
    static Map<String, Object> submission(String id) {
        return portal.Portal.find("homework_submissions", "id", id);
    }

    /**
     * Returns the comments list stored inside the homework map; hw returning null makes this throw
     * NullPointerException.
     */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> comments(String hwId) {
        return (List<Map<String, Object>>) hw(hwId).get("comments");
    }
}
