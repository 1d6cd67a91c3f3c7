/*
 * Lists the students of one class section for one exam and opens a grading screen for the student
 * whose row is tapped. On the first view creation it reads classSec and examId from the arguments,
 * connects a RecyclerView to an adapter built over stdList, and calls getAllStudentList. That
 * method splits classSec into class and section, posts them with the school, session and exam to
 * the backend, and refills stdList from the JSON reply. onStduentClick reads the tapped row's cid
 * from that same list and hands it, with examId, to a new GradeActivity fragment through the
 * Communicator host.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Adapters.MarksActivityStudentAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.CTAcademicReportsModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GradeActivityStudentList extends Fragment implements MarksActivityStudentAdapter.OnClickHelper {

    private Context ctx;
    /**
     * Set in onAttach by casting the host context, so the hosting activity must implement
     * Communicator or attaching throws ClassCastException.
     */
    private Communicator comm;
    /**
     * Kept after the first inflation so that a recreated view, for example after coming back from
     * the grading screen, reuses the layout and the loaded list instead of fetching it again.
     */
    private View view;

    private RecyclerView rvStudent;
    /**
     * The adapter is built with this list, and every change to it is followed by a
     * notifyDataSetChanged call so the rows stay in step with the data.
     */
    private final List<CTAcademicReportsModel> stdList = new ArrayList<>();
    private MarksActivityStudentAdapter adapter;

    private String classSec = "";
    private String examId = "";

    /**
     * Held so that starting a new request can cancel one that is still running.
     */
    private AsyncCall studentListCall;


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.ctx = context;
        this.comm = (Communicator) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // These run on every onCreateView, including when the cached view is returned, so the
        // drawer and action bar are set again whenever this screen comes back.
        comm.setDrawerEnabled(false);
        comm.setActionBarType(1);
        comm.setActionBarText("Activity Student List");


        if (view == null) {

            view = inflater.inflate(R.layout.fragment_marks_activity_student_list, container, false);

            if (getArguments() != null) {
                classSec = getArguments().getString("classSec");
                examId = getArguments().getString("examId");
            }

            rvStudent = view.findViewById(R.id.rvStudent);

            adapter = new MarksActivityStudentAdapter(ctx, stdList, this);
            rvStudent.setAdapter(adapter);

            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(ctx);
            rvStudent.setLayoutManager(layoutManager);

            // Runs only inside the first-inflation branch, so the list is requested once per
            // fragment instance.
            getAllStudentList(classSec, examId);
        }

        return view;
    }

    @Override
    public void onStduentClick(int position) {
        Bundle bundle = new Bundle();

        bundle.putString("cid", stdList.get(position).getCid());
        bundle.putString("examId", examId);

        GradeActivity activity = new GradeActivity();
        activity.setArguments(bundle);
        comm.openFragment(activity, "MARKS_ACTIVITY");
    }

    private void getAllStudentList(String classSec, String examId) {

        String stdClass, stdSection;

        // classSec must hold at least two "-"-separated tokens: "10-B" gives class "10" and
        // section "B", a third token is ignored, and a value without "-" makes the second
        // nextToken throw NoSuchElementException.
        StringTokenizer st = new StringTokenizer(classSec, "-");

        stdClass = st.nextToken();
        stdSection = st.nextToken();

        try {
            JSONObject param = new JSONObject();
            param.put("schoolCode", Constants.appData.getSchoolCode());
            param.put("sessionCode", Constants.appData.getRcode());
            param.put("stdClass", stdClass);
            param.put("stdSection", stdSection);
            param.put("exam", examId);

            // Cancels a previous request that has not finished, so a late reply from it cannot
            // refill the list after this one.
            if (studentListCall != null && !studentListCall.isCancelled()) {
                studentListCall.cancel(true);
            }

            Dialog dialog = Constants.getProgressDialog(ctx, "");

            // The dialog is only shown while the hosting activity exists and is not finishing, so
            // no window is attached to a closing activity.
            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }

            // Sends the parameters as a POST body with the auth and db tokens from
            // Constants.appData; the endpoint is supplied when the task is executed below.
            studentListCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                    true, Constants.appData.getDbToken(), "POST",
                    param.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {

                    // Dismissed first in both callbacks so the progress dialog closes whatever the
                    // outcome.
                    if (dialog.isShowing())
                        dialog.dismiss();

                    // A null response changes nothing: the dialog is closed and the list keeps its
                    // old rows.
                    if (response != null) {
                        String resp = response.getResponseBody();

                        try {
                            JSONObject mainObject = new JSONObject(resp);

                            // The reply must have an integer "error" field; 0 means success, and
                            // any other value takes the message branch.
                            int isError = mainObject.getInt("error");

                            // Cleared before the branch, so an error reply leaves an empty list on
                            // screen once the adapter is notified.
                            stdList.clear();

                            if (isError == 0) {
                                JSONObject respObject = mainObject.getJSONObject("response");
                                JSONObject dataObject = respObject.getJSONObject("data");
                                JSONArray activityArray = dataObject.getJSONArray("activityArray");

                                // Each entry must carry roll, stdId, stdName, stdImageUrl and cid
                                // as strings. A missing key throws JSONException, which the catch
                                // below logs, then empties the list, notifies and tells the user.
                                for (int i = 0, len = activityArray.length(); i < len; i++) {

                                    CTAcademicReportsModel model = new CTAcademicReportsModel();
                                    model.setStdRoll(activityArray.getJSONObject(i).getString("roll"));
                                    model.setStdId(activityArray.getJSONObject(i).getString("stdId"));
                                    model.setStdName(activityArray.getJSONObject(i).getString("stdName"));
                                    model.setStdImageUrl(activityArray.getJSONObject(i).getString("stdImageUrl"));
                                    model.setCid(activityArray.getJSONObject(i).getString("cid"));

                                    stdList.add(model);
                                }

                                adapter.notifyDataSetChanged();
                            } else {
                                // Shows the server's "errmsg" when the reply has one, otherwise
                                // the generic error string.
                                Toast.makeText(ctx, mainObject.has("errmsg") ?
                                        mainObject.getString("errmsg")
                                        : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }

                            // Also reached from the error branch, so the cleared list is what the
                            // RecyclerView shows there.
                            adapter.notifyDataSetChanged();

                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            Log.e("School eDiary", "onSuccessJsonEx: " + ex.getLocalizedMessage());
                            // A parse failure part way through the loop would leave some rows
                            // added, so the list is emptied again here before notifying.
                            stdList.clear();
                            adapter.notifyDataSetChanged();
                            Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog.isShowing())
                        dialog.dismiss();

                    // A failure with a null response only closes the dialog, with no log or
                    // message.
                    if (response != null) {
                        Log.e("School eDiary", "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Runs on the thread pool executor so this request does not wait behind other
            // AsyncTasks queued on the default serial executor.
            studentListCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    BackEnd.GET_ACTIVITY_STUDENT_LIST());

        } catch (JSONException ex) {
            // Reached only when building the parameters fails; no dialog has been created yet and
            // no request is sent.
            ex.printStackTrace();
            Log.e("School eDiary", "getExamListEx: " + ex.getLocalizedMessage());
        }
    }
}
