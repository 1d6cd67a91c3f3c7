/*
 * Robolectric tests of the report card, a class teacher's class results, marks entry and activity
 * grading, each started from Home and checked against records in portal.Portal's store. Choosers
 * are AlertDialogs driven by choose, and spinners are set with pick. Screen changes are awaited
 * with await, which also waits until no dialog other than an AlertDialog is showing. The row
 * helper here matches a row by its first text and returns null rather than failing, so it can sit
 * inside waitFor conditions. stored finds the record a submit wrote by comparing field values as
 * strings.
 */
package com.obnomex.schoolediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Fragments.AcademicReport;
import com.obnomex.schoolediary.Fragments.CTAcademicReports;
import com.obnomex.schoolediary.Fragments.CTStudentAcademicReport;
import com.obnomex.schoolediary.Fragments.GradeActivity;
import com.obnomex.schoolediary.Fragments.GradeActivityStudentList;
import com.obnomex.schoolediary.Fragments.MarksEntry;
import com.obnomex.schoolediary.Fragments.MarksTabulation;
import com.obnomex.schoolediary.Models.ModelForNameAndId;
import com.obnomex.schoolediary.Utils.Constants;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import portal.Portal;

/** Report cards, class results, marks entry and activity grades, from Home, against the portal's store. */
public class ReportsTest extends AppTest {

    @Test
    public void studentSeesReportCardOfChosenExam() throws Exception {
        Activity home = signIn(STUDENT);
        // The exam chooser is used only after login data has filled in the class id, so the report
        // is asked for with the class known.
        waitFor(() -> !Constants.appData.getClassId().isEmpty());
        home.findViewById(R.id.llSpAcademicReport).performClick();
        View v = await(home, AcademicReport.class).getView();

        choose(v.findViewById(R.id.btChooseExam), "First Term", R.id.btOk);
        // The row being there is not enough: the progress dialog must also be gone before the row
        // is read.
        waitFor(() -> row(v, R.id.rvAcademicReports, "Mathematics") != null && !busy());
        // The texts come in this order: subject, written full and obtained, oral full and
        // obtained, total full and obtained. For example, 80 + 20 = 100 full marks and 74 + 18 =
        // 92 obtained.
        assertEquals(Arrays.asList("Mathematics", "80", "74", "20", "18", "100", "92"), texts(row(v, R.id.rvAcademicReports, "Mathematics")));
        // The ids come in threes, one header group plus the row's full-marks and obtained views,
        // for written, oral and total in turn.
        underHeadings(v, R.id.layoutWritten, R.id.tvWFm, R.id.tvWMo, R.id.layoutOral, R.id.tvOFm, R.id.tvOMo, R.id.layoutTotal, R.id.tvTFm, R.id.tvTMo);

        // a written-only exam: the oral and total columns go, in the header and in each row
        choose(v.findViewById(R.id.btChooseExam), "Unit Test 1", R.id.btOk);
        // Waits for the new exam's written mark, which replaces the old rows.
        waitFor(() -> texts(v).contains("23") && !busy());
        // With the oral and total columns hidden, the row keeps only the subject and the written
        // pair.
        assertEquals(Arrays.asList("Mathematics", "25", "23"), texts(row(v, R.id.rvAcademicReports, "Mathematics")));
        underHeadings(v, R.id.layoutWritten, R.id.tvWFm, R.id.tvWMo);
        assertEquals(View.GONE, v.findViewById(R.id.tvOral).getVisibility());
    }

    @Test
    public void reportCardWithoutExamIsRefused() throws Exception {
        Activity home = signIn(STUDENT);
        home.findViewById(R.id.llSpAcademicReport).performClick();
        View v = await(home, AcademicReport.class).getView();
        // A null item presses OK with nothing chosen.
        choose(v.findViewById(R.id.btChooseExam), null, R.id.btOk);
        waitFor(() -> "Please choose an examination".equals(ShadowToast.getTextOfLatestToast()));
        // The refused request leaves the list's adapter empty.
        assertEquals(0, ((RecyclerView) v.findViewById(R.id.rvAcademicReports)).getAdapter().getItemCount());
    }

    @Test
    public void classTeacherSeesClassResults() throws Exception {
        View v = classResults(signIn(CLASS_TEACHER)).getView();
        // Rows are keyed by roll number. The percentages agree with 300 full marks, for example
        // 224 / 300 = 74.67% and 263 / 300 = 87.67%.
        assertTrue(texts(row(v, R.id.rvCTAcademicReports, "2")).containsAll(Arrays.asList("Diya Patel", "224", "74.67%")));
        assertTrue(texts(row(v, R.id.rvCTAcademicReports, "1")).containsAll(Arrays.asList("Aarav Sharma", "263", "87.67%")));
    }

    @Test
    public void classTeacherOpensOneStudentsSubjectResults() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        // Tapping roll 2's row opens that student's subject results; the 300 ms advance lets the
        // screen change be posted.
        row(classResults(home).getView(), R.id.rvCTAcademicReports, "2").performClick();
        advance(300);
        View v = await(home, CTStudentAcademicReport.class).getView();
        // Waits for the later of the two asserted rows, not the first.
        waitFor(() -> row(v, R.id.rvCtStudentAcademicReport, "Science") != null);
        assertTrue(texts(v).containsAll(Arrays.asList("Diya Patel", "First Term")));
        assertEquals(Arrays.asList("Mathematics", "69", "69.00%", "B"), texts(row(v, R.id.rvCtStudentAcademicReport, "Mathematics")));
        assertEquals(Arrays.asList("Science", "80", "80.00%", "A"), texts(row(v, R.id.rvCtStudentAcademicReport, "Science")));
    }

    @Test
    public void subjectTeacherEntersMarksWithinFullMarks() throws Exception {
        Activity home = signIn(SUBJECT_TEACHER);
        home.findViewById(R.id.btMarksEntry).performClick();
        MarksTabulation tab = await(home, MarksTabulation.class);
        // marksEntry picks class, subject and term, and returns once roll 2's row is listed.
        View v = marksEntry(home, tab, "V-A", "Mathematics", "First Term").getView();
        // The header shows the written and oral full marks.
        assertTrue(texts(v).containsAll(Arrays.asList("80", "20")));
        EditText written = row(v, R.id.rvMarks, "1").findViewById(R.id.etWritten);
        assertEquals("74", written.getText().toString());

        // above the full marks: refused, the stored mark comes back
        written.setText("95");
        // The check runs on the editor's Done action, so that action is sent after each setText.
        written.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The refusal is a dialog that names the full marks, and the field falls back to the
        // stored 74.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Marks can not be more than 80"));
        assertEquals("74", written.getText().toString());

        // not a number: the stored marks come back
        EditText oral = row(v, R.id.rvMarks, "1").findViewById(R.id.etOral);
        // A lone dot is not a number. Both the written and the oral field are tried, and each
        // returns to its stored value, 74 and 18.
        written.setText(".");
        written.onEditorAction(EditorInfo.IME_ACTION_DONE);
        oral.setText(".");
        oral.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Arrays.asList("74", "18"), Arrays.asList(written.getText().toString(), oral.getText().toString()));

        written.setText("76");
        written.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Submitting stores the marks and goes back to MarksTabulation.
        v.findViewById(R.id.btnSubmit).performClick();
        await(home, MarksTabulation.class);
        // The stored record is found by class, exam and subject id. Only the written mark changed,
        // from 74 to 76, while oral keeps 18.
        assertEquals(Arrays.asList("76", "18"), values(stored("marks", "cid", "5101", "exam", "1", "subject", "2"), "written", "oral"));

        // reopening shows the stored marks
        tab.getView().findViewById(R.id.btnSubmit).performClick();
        // The tabulation screen keeps its three spinner choices, so its submit reopens the same
        // list.
        View again = await(home, MarksEntry.class).getView();
        waitFor(() -> row(again, R.id.rvMarks, "1") != null);
        assertEquals("76", ((EditText) row(again, R.id.rvMarks, "1").findViewById(R.id.etWritten)).getText().toString());
    }

    @Test
    public void classTeacherGradesASubject() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        home.findViewById(R.id.llCtMarksEntry).performClick();
        View v = marksEntry(home, await(home, MarksTabulation.class), "V-A", "English", "Weekly Assessment").getView();
        // For this exam the written field is hidden in each row, so only a grade can be given.
        assertEquals(View.GONE, row(v, R.id.rvMarks, "2").findViewById(R.id.flWritten).getVisibility());
        choose(row(v, R.id.rvMarks, "2").findViewById(R.id.tvGrade), "B", R.id.btOk);
        v.findViewById(R.id.btnSubmit).performClick();
        await(home, MarksTabulation.class);
        // The grade is stored, and the written mark is stored empty.
        assertEquals(Arrays.asList("3", ""), values(stored("marks", "cid", "5102", "exam", "3", "subject", "1"), "grade", "written"));
    }

    @Test
    public void marksEntryNeedsClassAndTerm() throws Exception {
        Activity home = signIn(SUBJECT_TEACHER);
        home.findViewById(R.id.btMarksEntry).performClick();
        MarksTabulation tab = await(home, MarksTabulation.class);
        View v = tab.getView();
        // The wait asks for an index above 0 rather than 0 or more, and it also needs no progress
        // dialog to be showing.
        waitFor(() -> index(v.findViewById(R.id.spinClass), "V-A") > 0 && !busy());
        v.findViewById(R.id.btnSubmit).performClick();
        // With no class chosen the toast refuses, and the same fragment instance stays on show.
        assertEquals("Please select a class!", ShadowToast.getTextOfLatestToast());
        assertTrue(tab == shown(home));

        // the portal refuses a list without a term
        pick(v, R.id.spinClass, "V-A");
        // Class and subject are chosen, but no term.
        pick(v, R.id.spinSubject, "Mathematics");
        v.findViewById(R.id.btnSubmit).performClick();
        // The entry screen still opens. The refusal comes from the portal's reply as a toast, and
        // the list stays empty.
        View entry = await(home, MarksEntry.class).getView();
        assertEquals("Please select a term", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) entry.findViewById(R.id.rvMarks)).getAdapter().getItemCount());
    }

    @Test
    public void classTeacherGradesActivities() throws Exception {
        // the school enables activities (login-user-info "activity_exam")
        stored("school").put("activity_exam", "1");
        // Signing in after the flag is set lets the login data carry it, so the marks entry tile
        // first asks whether to enter marks or activities.
        Activity home = signIn(CLASS_TEACHER);
        home.findViewById(R.id.llCtMarksEntry).performClick();
        Dialog option = ShadowDialog.getLatestDialog();
        option.findViewById(R.id.rbActivities).performClick();
        option.findViewById(R.id.btOk).performClick();
        View v = await(home, MarksTabulation.class).getView();
        // Activities need no subject, so the subject spinner is hidden.
        assertEquals(View.GONE, v.findViewById(R.id.layoutSubSpinner).getVisibility());
        // Here the activity term is the term list's first entry, at index 0.
        waitFor(() -> index(v.findViewById(R.id.spinTerm), "Term 1 Activities") == 0 && !busy());
        pick(v, R.id.spinClass, "V-A");
        v.findViewById(R.id.btnSubmit).performClick();

        View list = await(home, GradeActivityStudentList.class).getView();
        // Waits for roll 2's row before tapping its edit button.
        waitFor(() -> row(list, R.id.rvStudent, "2") != null);
        row(list, R.id.rvStudent, "2").findViewById(R.id.ivEdit).performClick();
        View grades = await(home, GradeActivity.class).getView();
        waitFor(() -> texts(grades).contains("Punctuality"));
        assertTrue(texts(grades).containsAll(Arrays.asList("Co-curricular", "Music", "Personal Traits", "Select")));
        // The grade field is found next to the "Music" text in the same row, by going up to their
        // shared parent.
        TextView music = (TextView) ((View) find(grades, "Music").getParent()).findViewById(R.id.tvGrade);
        choose(music, "A+", R.id.btOk);
        assertEquals("A+", music.getText().toString());
        grades.findViewById(R.id.btnSubmit).performClick();
        await(home, GradeActivityStudentList.class);
        // Grades are stored per class, exam and item. The graded item holds a value, and an item
        // left unselected is stored empty.
        assertEquals("1", stored("activity_grades", "cid", "5102", "exam", "11", "item", "1").get("grade"));
        assertEquals("", stored("activity_grades", "cid", "5102", "exam", "11", "item", "3").get("grade"));
    }

    // ---- helpers ----

    /** The store's map under this key, or the first item of that list whose fields equal the given values. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> stored(String key, String... kv) {
        // When the key holds a map, that map is returned as it is and any pairs are ignored.
        Object o = Portal.store().get(key);
        if (o instanceof Map) return (Map<String, Object>) o;
        // The labelled continue moves on to the next list item at the first field that differs.
        next:
        for (Object i : (List<Object>) o) {
            // kv holds name and value pairs, so its length must be even. Each stored field is
            // turned into a string by Portal.str before it is compared with the given text.
            for (int k = 0; k < kv.length; k += 2) if (!kv[k + 1].equals(Portal.str(((Map<String, Object>) i).get(kv[k])))) continue next;
            return (Map<String, Object>) i;
        }
        // Null means no item matched, or the list is empty.
        return null;
    }

    /**
     * Values come out in key order, with null for a missing key.
     */
    static List<Object> values(Map<String, Object> m, String... keys) {
        List<Object> out = new java.util.ArrayList<>();
        for (String k : keys) out.add(m.get(k));
        return out;
    }

    /** Drawer item of the class teacher, then class V-A and the first term in the two choosers. */
    static CTAcademicReports classResults(Activity home) {
        // The drawer item's delay is passed with a 300 ms advance before the wait.
        home.findViewById(R.id.btDrawerAcademicReport).performClick();
        advance(300);
        CTAcademicReports f = await(home, CTAcademicReports.class);
        View v = f.getView();
        choose(v.findViewById(R.id.btChooseClass), "V-A", R.id.btOk);
        choose(v.findViewById(R.id.btChooseExam), "First Term", R.id.btOk);
        // Waits for roll 2's row and the student's name, which arrive only after both choices are
        // made.
        waitFor(() -> row(v, R.id.rvCTAcademicReports, "2") != null && texts(v).contains("Diya Patel"));
        return f;
    }

    static MarksEntry marksEntry(Activity home, MarksTabulation tab, String cls, String subject, String term) {
        View v = tab.getView();
        // Waits until the term list holds the term. The picks then go class, subject, term, each
        // one waiting for what the one before it loaded.
        waitFor(() -> index(v.findViewById(R.id.spinTerm), term) > 0 && !busy());
        pick(v, R.id.spinClass, cls);
        pick(v, R.id.spinSubject, subject);
        pick(v, R.id.spinTerm, term);
        v.findViewById(R.id.btnSubmit).performClick();
        MarksEntry f = await(home, MarksEntry.class);
        // Returns only once roll 2's row is listed.
        waitFor(() -> row(f.getView(), R.id.rvMarks, "2") != null);
        return f;
    }

    /** Waits until a fragment of this class shows and no progress dialog is up. */
    static <T extends Fragment> T await(Activity home, Class<T> c) {
        // Three checks: the right class is on show, its view is built, and no progress dialog is
        // up.
        waitFor(() -> c.isInstance(shown(home)) && shown(home).getView() != null && !busy());
        return c.cast(shown(home));
    }

    static boolean busy() {
        // Any showing dialog that is not an AlertDialog counts as a progress dialog, so choosers,
        // which are AlertDialogs, do not block.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && !(d instanceof AlertDialog)) return true;
        return false;
    }

    /** Taps the button that opens a chooser, then the row with this text (none if null), then the chooser's button. */
    /** Each figure of the Mathematics row stands under its heading: per group, the header's FM and MO columns, then the row's. */
    static void underHeadings(View v, int... ids) {
        // Lays out the whole window first, so positions and widths are real before centres are
        // compared.
        layout(v.getRootView());
        View r = row(v, R.id.rvAcademicReports, "Mathematics");
        for (int i = 0; i < ids.length; i += 3) {
            ViewGroup heading = v.findViewById(ids[i]);
            // The header group's first child is the full-marks heading and its second is the
            // obtained heading, and each must share its centre with the row's figure below it.
            assertEquals(centre(heading.getChildAt(0)), centre(r.findViewById(ids[i + 1])));
            assertEquals(centre(heading.getChildAt(1)), centre(r.findViewById(ids[i + 2])));
        }
    }

    static int centre(View view) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        // For example, a view at x 100 that is 40 wide has its centre at 120.
        return xy[0] + view.getWidth() / 2;
    }

    static void choose(View opener, String item, int button) {
        opener.performClick();
        // Waits for an AlertDialog, so a progress dialog that shows first is not taken for the
        // chooser.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        if (item != null) {
            // The chooser's rows load after the dialog shows, so the text is waited for.
            waitFor(() -> find(d.getWindow().getDecorView(), item) != null);
            ((View) find(d.getWindow().getDecorView(), item).getParent()).findViewById(R.id.v).performClick();
        }
        // The button is looked up in the dialog; the 300 ms advance then lets what it posted run.
        d.findViewById(button).performClick();
        advance(300);
    }

    /** The row of a list whose first text is the given one (roll number or subject), or null. */
    static View row(View root, int listId, String first) {
        // Unlike ProfilesTest.row, this matches only the first text and returns null when nothing
        // matches, so it can be polled in waitFor.
        ViewGroup rv = root.findViewById(listId);
        for (int i = 0; i < rv.getChildCount(); i++) {
            List<String> t = texts(rv.getChildAt(i));
            // Rows with no texts are skipped.
            if (!t.isEmpty() && t.get(0).equals(first)) return rv.getChildAt(i);
        }
        return null;
    }

    static TextView find(View v, String text) {
        // A view that is not VISIBLE is skipped along with all its children, so hidden rows or
        // columns never match.
        if (v.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares against whatever CharSequence the TextView holds, styled or not.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    static int index(Spinner s, String name) {
        // Returns -1 while the spinner has no adapter yet or no entry of that name; pick and the
        // waits treat that as not loaded.
        for (int i = 0; s.getAdapter() != null && i < s.getAdapter().getCount(); i++) {
            Object o = s.getAdapter().getItem(i);
            // Every entry is taken as a ModelForNameAndId and compared by its name.
            if (((ModelForNameAndId) o).getName().equals(name)) return i;
        }
        return -1;
    }

    /** Selects the entry as a user would, and waits for what the selection loads. */
    static void pick(View root, int spinnerId, String name) {
        Spinner s = root.findViewById(spinnerId);
        // Waits until the entry exists and no load is running before selecting it.
        waitFor(() -> index(s, name) >= 0 && !busy());
        s.setSelection(index(s, name), false); // the real selection path: the listener gets the row after layout
        // Waits again, this time for the load that the selection starts.
        waitFor(() -> !busy());
    }
}
