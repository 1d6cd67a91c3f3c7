/*
 * Lets a user view and edit activity grades for the class and exam passed in as "cid" and "examId"
 * arguments. On the first view creation it posts a JSON request for the grade list. From the
 * response it fills gradeModelArr with the selectable grades and mainModelArr with activity
 * headings and their items. Both lists are shared with RvGradeActivityAdapter by reference and
 * refilled in place. The submit button turns the current item ids and values in mainModelArr into
 * a form_data object and posts it. On success it goes back through the Communicator. Each request
 * cancels a pending one of the same kind and shows a progress dialog until its callback runs.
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Adapters.RvGradeActivityAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.ActivityModel;
import com.obnomex.schoolediary.Models.ActivitySubModel;
import com.obnomex.schoolediary.Models.SelectItemsModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GradeActivity extends Fragment {

    private RvGradeActivityAdapter adapter;
    private RecyclerView rvActivity;
    private View view;
    private Button btnSubmit;
    private Context ctx;
    private AsyncCall gradeListCall, updateGradeCall;
    private Communicator comm;
    /**
     * Default to "" when no arguments bundle exists. If the bundle lacks a key, getString yields
     * null, and JSONObject.put with a null value then leaves that key out of the request.
     */
    private String cid = "", examId = "";
    /**
     * Both lists are handed to the adapter, so they are cleared and refilled rather than replaced.
     */
    private final List<ActivityModel> mainModelArr = new ArrayList<>();
    private final List<SelectItemsModel> gradeModelArr = new ArrayList<>();

    /**
     * The host must implement Communicator, or the cast throws ClassCastException.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        comm = (Communicator) context;
        ctx = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The action bar is set before the cache check, so returning from the back stack restores
     * "Edit Activity", type 1 and the disabled drawer. Loading and the click listener happen only
     * on first inflation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        comm.setActionBarText("Edit Activity");
        comm.setActionBarType(1);
        comm.setDrawerEnabled(false);
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_marks, container, false);
            if (getArguments() != null) {
                cid = getArguments().getString("cid");
                examId = getArguments().getString("examId");
            }
            rvActivity = view.findViewById(R.id.rvActivity);
            btnSubmit = view.findViewById(R.id.btnSubmit);
            adapter = new RvGradeActivityAdapter(ctx, mainModelArr, gradeModelArr);
            rvActivity.setAdapter(adapter);
            LinearLayoutManager llm = new LinearLayoutManager(ctx);
            rvActivity.setLayoutManager(llm);
            // Fetched at first creation without an online check; a failed request is reported
            // through onFailure.
            getActivityGradeList(cid, examId);

            // Submits with the cid and examId fields read from the arguments above.
            btnSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateActivityGrade(cid, examId);
                }
            });
        }
        return view;
    }

    /**
     * The body carries school, session, class, exam and user identifiers plus a token, and is
     * posted to GET_GRADE_ACTIVITY_LIST_URL.
     */
    private void getActivityGradeList(String cid, String examId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("schoolCode", Constants.appData.getSchoolCode())
                    .put("sessionCode", Constants.appData.getRcode())
                    .put("cid", cid)
                    .put("examId", examId)
                    .put("userId", Constants.appData.getUserEncryptedId())
                    .put("token", "YOUR_SHORT_API_TOKEN");

            // Cancels a list request still pending so that only the newest one is active.
            if (gradeListCall != null && !gradeListCall.isCancelled()) {
                gradeListCall.cancel(true);
            }
            Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }
            gradeListCall = new AsyncCall(true,
                    Constants.appData.getAuthToken(),
                    true,
                    Constants.appData.getDbToken(),
                    "POST",
                    jsonObject.toString(),
                    new AsyncCallListener() {
                        @Override
                        public void onSuccess(com.obnomex.schoolediary.WebServiceHelper.Response response) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            if (response != null) {
                                String data = response.getResponseBody();
                                try {
                                    JSONObject jobj = new JSONObject(data);
                                    // "error" is compared as a string; getString turns a numeric 0
                                    // into "0", so either form counts as success.
                                    if (jobj.getString("error").equalsIgnoreCase("0")) {
                                        JSONObject jobjData = jobj.getJSONObject("response").getJSONObject("data");
                                        JSONArray gradingArray = jobjData.getJSONArray("gradingArray");
                                        JSONArray activityArray = jobjData.getJSONArray("activityArray");

                                        // Cleared first so that a repeated load does not append
                                        // duplicate grade options.
                                        gradeModelArr.clear();
                                        for (int k = 0; k < gradingArray.length(); k++) {
                                            // init gradeModelArr
                                            SelectItemsModel grade = new SelectItemsModel();
                                            // Each grade option keeps the server's "id" and shows
                                            // its "value" as the name.
                                            grade.setGradeId(gradingArray.getJSONObject(k).getString("id"));
                                            grade.setGradeName(gradingArray.getJSONObject(k).getString("value"));
                                            gradeModelArr.add(grade);
                                        }

                                        int len = activityArray.length();
                                        mainModelArr.clear();
                                        for (int i = 0; i < len; i++) {
                                            ActivityModel aModel = new ActivityModel();
                                            aModel.setHeading(activityArray.getJSONObject(i).getString("heading"));

                                            JSONArray itemsArray = activityArray.getJSONObject(i).getJSONArray("items");
                                            List<ActivitySubModel> list = new ArrayList<>();
                                            for (int j = 0; j < itemsArray.length(); j++) {
                                                ActivitySubModel aSubModel = new ActivitySubModel();
                                                // Each item keeps its id, its "label" as the name,
                                                // its current value and its grade.
                                                aSubModel.setId(itemsArray.getJSONObject(j).getString("id"));
                                                aSubModel.setName(itemsArray.getJSONObject(j).getString("label"));
                                                aSubModel.setValue(itemsArray.getJSONObject(j).getString("value"));
                                                aSubModel.setGrade(itemsArray.getJSONObject(j).getString("grade"));
                                                list.add(aSubModel);
                                            }
                                            aModel.setList(list);
                                            mainModelArr.add(aModel);
                                        }
                                        // One notification after both lists are rebuilt refreshes
                                        // the whole list.
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        Toast.makeText(ctx, jobj.has("errmsg") ? jobj.getString("errmsg") : "No tabulation list found!", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                    // JSON errors here are only logged; the user sees no message.
                                    Log.e("Constraints", "onSuccessJsonEx: " + ex.getLocalizedMessage());
                                }
                            }
                        }

                        @Override
                        public void onFailure(com.obnomex.schoolediary.WebServiceHelper.Response response) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            if (response != null) {
                                Log.e("Constraints", "onFailure: " + response.toString());
                                // The concatenation yields a String even when the message is null,
                                // in which case the toast reads "null".
                                Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            gradeListCall.execute(BackEnd.GET_GRADE_ACTIVITY_LIST_URL());
        } catch (JSONException e) {
            Log.e("JsonEx", e.getLocalizedMessage());
        }
    }

    /**
     * Only each item's id and value are sent, grouped per activity in the same order as
     * mainModelArr; headings and grades are not sent. The body looks like
     * {"schoolCode":..,"cid":..,"examId":..,"userId":..,"form_data":{"classId":cid,"activityArray":[{"items":[{"id":"7","value":"A"}]}]}}.
     * Unlike the list request, it has no sessionCode or token.
     */
    private void updateActivityGrade(String cid, String examId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("schoolCode", Constants.appData.getSchoolCode())
                    .put("cid", cid)
                    .put("examId", examId)
                    .put("userId", Constants.appData.getUserEncryptedId());

            JSONObject formObj = new JSONObject();
            formObj.put("classId", cid);
            JSONArray jsonArray = new JSONArray();
            int len = mainModelArr.size();
            JSONObject itemObj;
            // The outer loop adds one {"items": [...]} object per activity, and the inner loop one
            // {"id", "value"} pair per item of that activity.
            for (int i = 0; i < len; i++) {
                JSONObject activityObj = new JSONObject();
                JSONArray itemArr = new JSONArray();
                for (int j = 0; j < mainModelArr.get(i).getList().size(); j++) {
                    // A new object is created for every item, so each array entry is distinct even
                    // though the variable is reused.
                    itemObj = new JSONObject();
                    itemObj.put("id", mainModelArr.get(i).getList().get(j).getId());
                    itemObj.put("value", mainModelArr.get(i).getList().get(j).getValue());
                    itemArr.put(itemObj);
                }
                activityObj.put("items", itemArr);
                jsonArray.put(activityObj);
            }
            formObj.put("activityArray", jsonArray);
            jsonObject.put("form_data", formObj);

            // Cancels an update still pending so that only the newest submission is active.
            if (updateGradeCall != null && !updateGradeCall.isCancelled()) {
                updateGradeCall.cancel(true);
            }
            Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }
            updateGradeCall = new AsyncCall(true,
                    Constants.appData.getAuthToken(),
                    true,
                    Constants.appData.getDbToken(),
                    "POST",
                    jsonObject.toString(),
                    new AsyncCallListener() {
                        @Override
                        public void onSuccess(com.obnomex.schoolediary.WebServiceHelper.Response response) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            if (response != null) {
                                String data = response.getResponseBody();
                                try {
                                    JSONObject jobj = new JSONObject(data);
                                    // On success the user is told and the Communicator navigates
                                    // back from this screen.
                                    if (jobj.getString("error").equalsIgnoreCase("0")) {
                                        Toast.makeText(ctx, "data successfully saved!", Toast.LENGTH_SHORT).show();
                                        comm.goBack();
                                    } else {
                                        Toast.makeText(ctx, jobj.has("errmsg") ? jobj.getString("errmsg") : "No tabulation list found!", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                    Log.e("Constraints", "onSuccessJsonEx: " + ex.getLocalizedMessage());
                                    // A reply that cannot be parsed leaves the outcome unknown, so
                                    // the user is told the save could not be confirmed.
                                    Toast.makeText(ctx, "Could not confirm that the data was saved!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        @Override
                        public void onFailure(com.obnomex.schoolediary.WebServiceHelper.Response response) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            if (response != null) {
                                Log.e("Constraints", "onFailure: " + response.toString());
                                Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            updateGradeCall.execute(BackEnd.UPDATE_ACTIVITY_GRADE_URL());
        } catch (JSONException e) {
            Log.e("JsonEx", e.getLocalizedMessage());
        }
    }
}
