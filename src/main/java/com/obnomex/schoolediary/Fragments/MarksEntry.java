/*
 * Shows a marks-entry screen for one class section, subject and exam term, loads the student list
 * from the server and posts the edited marks back. The class, term and subject identifiers arrive
 * as fragment arguments and go into both requests. On creation the view is inflated once and wired
 * to a RecyclerView adapter. When online, getTabulationList fetches the marking method, exam type,
 * full marks, grade options and students. It then toggles the grade, written and oral column
 * layouts and refills the lists shared with the adapter. The submit button sends every row back
 * through updateTabulationMarks, which returns to the previous screen when the server reports
 * success.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Adapters.MarksEntryAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.MarksModel;
import com.obnomex.schoolediary.Models.SelectItemsModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarksEntry extends Fragment implements MarksEntryAdapter.OnClickHelper {
    private View view;
    private RecyclerView rvMarks;
    private Context ctx;
    private MarksEntryAdapter adapter;
    /**
     * Shared with the adapter by reference, so loads clear and refill it in place rather than
     * replacing it, and submit reads the rows back from it.
     */
    private final List<MarksModel> list = new ArrayList<>();
    /**
     * Filled from the fragment arguments, and they stay empty strings when no arguments were
     * passed.
     */
    private String session = "", classSec = "", subName = "", subId = "", termId = "", termName = "";
    private TextView tvClassSecHeading, tvOralFm, tvWrittenFm;
    private LinearLayout llGrade, llWritten, llOral;
    private Button btnSubmit;
    /**
     * Set from the load response and sent back unchanged in the submit form_data, and they stay
     * empty until a load succeeds.
     */
    private String marksMethod = "", examType = "";
    private Communicator comm;
    /**
     * Kept so that starting a request of the same kind can cancel the one still held in the field.
     */
    private AsyncCall marksEntryCall, updateMarksCall;
    /**
     * Grade choices handed to the adapter and refilled from "gradingArray" on each successful
     * load.
     */
    private final List<SelectItemsModel> gradeModelArr = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.ctx = context;
        // The host activity must implement Communicator, otherwise this cast throws
        // ClassCastException when the fragment attaches.
        comm = (Communicator) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Action bar setup runs on every view creation, including when the cached view is reused
        // after returning from the back stack.
        comm.setActionBarText(getString(R.string.marks_entry));
        comm.setActionBarType(1);
        comm.setDrawerEnabled(false);
        // The view is cached in a field, so later calls return the same view without reading the
        // arguments again or reloading the marks.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_marks_entry, container, false);

            if (getArguments() != null) {
                // Bundle.getString returns null for a missing key, so an argument bundle without
                // these keys leaves the fields null rather than empty.
                session = getArguments().getString("session");
                classSec = getArguments().getString("classSec");
                subName = getArguments().getString("subName");
                subId = getArguments().getString("subId");
                termId = getArguments().getString("termId");
                termName = getArguments().getString("termName");
            }
            //init views
            initViews();
            //update the views
            updateUi();
            //init adapter
            adapter = new MarksEntryAdapter(ctx, list, this, gradeModelArr);
            rvMarks.setAdapter(adapter);
            LinearLayoutManager llm = new LinearLayoutManager(ctx);
            rvMarks.setLayoutManager(llm);

            // Offline, nothing is loaded, so the list stays empty and a submit would send an empty
            // marks array with empty marksMethod and examType.
            if (Constants.isOnline(ctx)) {
                getTabulationList();
            }

            btnSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateTabulationMarks();
                }
            });
        }
        return view;
    }

    private void updateUi() {
        // The heading joins string-resource labels with the values, each value after a hyphen, so
        // classSec "7A", session "B" and subName "Maths" give label-7A, label-B, label-Maths.
        tvClassSecHeading.setText(getString(R.string.class_) + "-" + classSec + ", " +
                getString(R.string.section) + "-" + session + ", " +
                getString(R.string.subject) + "-" + subName);
    }

    private void initViews() {
        tvClassSecHeading = view.findViewById(R.id.tvClassSecHeading);
        rvMarks = view.findViewById(R.id.rvMarks);
        tvOralFm = view.findViewById(R.id.tvOralFm);
        tvWrittenFm = view.findViewById(R.id.tvWrittenFm);
        llGrade = view.findViewById(R.id.llGrade);
        // The layout id is spelled llWriten, and this field refers to the layout that holds the
        // written-marks column.
        llWritten = view.findViewById(R.id.llWriten);
        llOral = view.findViewById(R.id.llOral);
        llGrade = view.findViewById(R.id.llGrade);
        btnSubmit = view.findViewById(R.id.btnSubmit);
    }

    /**
     * Builds the request from the app-wide school, session and user data plus this screen's class,
     * exam and subject ids. It shows a progress dialog and posts to the tabulation URL, and the
     * callback parses the reply into the screen state.
     */
    private void getTabulationList() {
        try {
            JSONObject object = new JSONObject();
            object.put("schoolCode", Constants.appData.getSchoolCode())
                    .put("sessionCode", Constants.appData.getRcode())
                    .put("classSection", classSec)
                    .put("examId", termId)
                    .put("subjectId", subId)
                    .put("userId", Constants.appData.getUserEncryptedId())
                    .put("token", "YOUR_API_TOKEN");

            // A load already held in the field and not cancelled is cancelled before the new call
            // replaces it.
            if (marksEntryCall != null && !marksEntryCall.isCancelled()) {
                marksEntryCall.cancel(true);
            }
            // The progress dialog may be null, so it is shown only when one was created.
            final Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (dialog != null) {
                dialog.show();
            }
            marksEntryCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                    true, Constants.appData.getDbToken(), "POST", object.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response resposne) {
                    // The dialog is dismissed before parsing, so it closes even when the body is
                    // not valid JSON.
                    if (dialog.isShowing())
                        dialog.dismiss();
                    if (resposne != null) {
                        Log.e("Constraints", "onSuccess: " + resposne.toString());
                        String responseStr = resposne.getResponseBody();
                        try {
                            JSONObject mainObj = new JSONObject(responseStr);
                            // The server reports success as the string "0" in "error", compared
                            // case-insensitively, and any other value goes to the error toast
                            // branch.
                            String status = mainObj.getString("error");
                            if (status.equalsIgnoreCase("0")) {
                                JSONObject dataObj = mainObj.getJSONObject("response").getJSONObject("data");
                                marksMethod = dataObj.getString("marksMethod");
                                //grade models
                                JSONArray gradeJsonArr = dataObj.getJSONArray("gradingArray");
                                // Cleared before refilling so that a repeated load does not append
                                // duplicate grade options.
                                gradeModelArr.clear();
                                for (int i = 0; i < gradeJsonArr.length(); i++) {
                                    SelectItemsModel m = new SelectItemsModel();
                                    m.setGradeId(gradeJsonArr.getJSONObject(i).getString("id"));
                                    m.setGradeName(gradeJsonArr.getJSONObject(i).getString("value"));
                                    gradeModelArr.add(m);
                                }
                                examType = dataObj.getString("examType");
                                String written = dataObj.getJSONObject("fullMarks").getString("written");
                                String oral = dataObj.getJSONObject("fullMarks").getString("oral");
                                tvOralFm.setText(oral);
                                tvWrittenFm.setText(written);
                                // Column choice: with "numbering", examType "written" shows only
                                // the written column, "oral" shows only oral, and any other type
                                // shows both. Any other marksMethod hides both numeric columns and
                                // shows the grade column.
                                if (marksMethod.equalsIgnoreCase("numbering")) {
                                    llGrade.setVisibility(View.GONE);
                                    if (examType.equalsIgnoreCase("written")) {
                                        llWritten.setVisibility(View.VISIBLE);
                                        llOral.setVisibility(View.GONE);
                                    } else if (examType.equalsIgnoreCase("oral")) {
                                        llWritten.setVisibility(View.GONE);
                                        llOral.setVisibility(View.VISIBLE);
                                    } else {
                                        llWritten.setVisibility(View.VISIBLE);
                                        llOral.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    llWritten.setVisibility(View.GONE);
                                    llOral.setVisibility(View.GONE);
                                    llGrade.setVisibility(View.VISIBLE);
                                }
                                // A missing "students" array throws here before list.clear runs,
                                // so the previous rows stay while the headers and grade options
                                // are already updated.
                                JSONArray studentJsonArr = dataObj.getJSONArray("students");
                                list.clear();
                                for (int i = 0; i < studentJsonArr.length(); i++) {
                                    MarksModel m = new MarksModel();
                                    // Each row copies the shared method, exam type and full marks,
                                    // so the adapter can lay out every row without going back to
                                    // the fragment.
                                    m.setMarksMethod(marksMethod);
                                    m.setExamType(examType);
                                    m.setOralFm(oral);
                                    m.setWrittenFm(written);
                                    m.setClassId(studentJsonArr.getJSONObject(i).getString("classId"));
                                    m.setRoll(studentJsonArr.getJSONObject(i).getString("stdRoll"));
                                    m.setName(studentJsonArr.getJSONObject(i).getString("stdName"));
                                    m.setWrittenMarks(studentJsonArr.getJSONObject(i).getString("written"));
                                    m.setOralMarks(studentJsonArr.getJSONObject(i).getString("oral"));
                                    // In each student object, "value" holds the selected grade id
                                    // and "grade" holds its display name.
                                    m.setGradeId(studentJsonArr.getJSONObject(i).getString("value"));
                                    m.setGradeName(studentJsonArr.getJSONObject(i).getString("grade"));
                                    list.add(m);
                                }
                                // Called once after both the grade list and the student list are
                                // refilled, because the adapter holds both lists.
                                adapter.notifyDataSetChanged();
                            } else {
                                // Uses the server's "errmsg" when present, otherwise a fixed
                                // message.
                                Toast.makeText(ctx, mainObj.has("errmsg") ?
                                        mainObj.getString("errmsg") : "No tabulation list found!", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // Parse errors are only logged, so the user sees no message and keeps
                            // whatever state was applied before the failing key.
                            e.printStackTrace();
                            Log.e("Constraints", "onSuccessJsonEx: " + e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog.isShowing())
                        dialog.dismiss();
                    if (response != null) {
                        Log.e("Constraints", "onFailure: " + response.toString());
                        Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // The request body was fixed above, and only the URL is passed to execute.
            marksEntryCall.execute(BackEnd.GET_TABULATION_MARKS_URL());
        } catch (JSONException e) {
            Log.e("JsonEx", e.getLocalizedMessage());
        }
    }

    /**
     * Sends the same class, exam and subject ids plus a nested form_data object holding the
     * method, exam type and one marks entry per row in list order.
     */
    private void updateTabulationMarks() {
        try {
            JSONObject object = new JSONObject();
            object.put("schoolCode", Constants.appData.getSchoolCode())
                    .put("sessionCode", Constants.appData.getRcode())
                    .put("classSection", classSec)
                    .put("examId", termId)
                    .put("subjectId", subId)
                    .put("userId", Constants.appData.getUserEncryptedId());
            JSONObject formData = new JSONObject();
            formData.put("marksMethod", marksMethod);
            formData.put("examType", examType);

            JSONArray marksJsonArr = new JSONArray();
            // The values sent are whatever each MarksModel holds at the moment of the click, so
            // edits must already be written into the models.
            for (int i = 0; i < list.size(); i++) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("classId", list.get(i).getClassId());
                jsonObject.put("marksWritten", list.get(i).getWrittenMarks());
                jsonObject.put("marksOral", list.get(i).getOralMarks());
                // All three mark fields are sent for every row whatever the marking method, and
                // the method tells the server which of them apply.
                jsonObject.put("marksGrade", list.get(i).getGradeId());
                marksJsonArr.put(jsonObject);
            }
            formData.put("marks", marksJsonArr);
            object.put("form_data", formData);

            // A submit already held in the field and not cancelled is cancelled before the new one
            // replaces it.
            if (updateMarksCall != null && !updateMarksCall.isCancelled()) {
                updateMarksCall.cancel(true);
            }
            final Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (dialog != null) {
                dialog.show();
            }
            updateMarksCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                    true, Constants.appData.getDbToken(), "POST", object.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response resposne) {
                    if (dialog.isShowing())
                        dialog.dismiss();
                    if (resposne != null) {
                        Log.e("Constraints", "onSuccess: " + resposne.toString());
                        String responseStr = resposne.getResponseBody();
                        try {
                            JSONObject mainObj = new JSONObject(responseStr);
                            String status = mainObj.getString("error");
                            // On "0" the fragment confirms with a toast and asks the host to go
                            // back, so this screen closes only after a successful save.
                            if (status.equalsIgnoreCase("0")) {
                                Toast.makeText(ctx, "data successfully saved!", Toast.LENGTH_SHORT).show();
                                comm.goBack();
                            } else {
                                // Uses the same fallback text as the load error.
                                Toast.makeText(ctx, mainObj.has("errmsg") ?
                                        mainObj.getString("errmsg") : "No tabulation list found!", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("Constraints", "onSuccessJsonEx: " + e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog.isShowing())
                        dialog.dismiss();
                    if (response != null) {
                        Log.e("Constraints", "onFailure: " + response.toString());
                        Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Posts the form to the update URL, and the callbacks above handle the dialog and the
            // reply.
            updateMarksCall.execute(BackEnd.UPDATE_TABULATION_MARKS_URL());
        } catch (JSONException e) {
            Log.e("JsonEx", e.getLocalizedMessage());
        }
    }

    /**
     * Required by the adapter's click interface, and because the body is empty, row clicks have no
     * effect on this screen.
     */
    @Override
    public void onRowClick(int pos) {

    }
}
