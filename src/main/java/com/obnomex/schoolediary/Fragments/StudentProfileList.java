/*
 * Lets a teacher pick one of their class-sections and lists the students in it. The view is built
 * once and cached, and building it starts a request that fills classList with class-section
 * labels. The choose-class button opens a dialog over classList. Tapping a row there marks it
 * selected and copies its label into tvClass. OK splits that label into class and section and
 * requests the students, which replace the contents of list. Tapping a student opens
 * StudentProfile through the host's Communicator. Both lists are cleared and refilled in place
 * because their adapters hold the same instances.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.obnomex.schoolediary.Adapters.RvSelectItemAdapter;
import com.obnomex.schoolediary.Adapters.RvStudentProfileAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.SelectItemsModel;
import com.obnomex.schoolediary.Models.StudentProfileModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentProfileList extends Fragment implements RvStudentProfileAdapter.OnClickHelper, View.OnClickListener, RvSelectItemAdapter.OnItemClickHelper {
    private Communicator communicator;
    private Context ctx;
    private View view;
    private RecyclerView rvStudentProfileList;
    /**
     * The adapter is built over this exact instance, so it is only ever cleared and refilled, then
     * the adapter is notified; assigning a new list would leave the adapter showing stale rows.
     */
    private final List<StudentProfileModel> list = new ArrayList<>();
    /**
     * Shared with every selection dialog's adapter, so selected flags set in one dialog are still
     * checked the next time the dialog opens, until a reload replaces the models.
     */
    private final List<SelectItemsModel> classList = new ArrayList<>();
    private RvStudentProfileAdapter adapter;
    private LinearLayout btChooseClass, llHeader;
    private View div;
    private RvSelectItemAdapter selectionAdapter;
    private TextView tvClass;
    private String currentDate = "";
    /**
     * Kept so a repeated request can cancel the one still in flight before starting a new one.
     */
    private AsyncCall studentListCall, classSecListCall;
    private SkeletonScreen skeletonScreen;
    public StudentProfileList() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.ctx = context;
        // The host activity must implement Communicator, otherwise this cast throws
        // ClassCastException as soon as the fragment attaches.
        this.communicator = (Communicator) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment comes back from the back stack, the cached view is returned, so the
        // class list is not fetched again and the last loaded students stay on screen.
        if (view == null){
            view = inflater.inflate(R.layout.fragment_student_profile_list, container, false);
            initViews(view);
            initClicks();
            // set current date of device
            Calendar calendar = Calendar.getInstance();
            // The pattern gives a four-digit year and two-digit month and day; the formatter uses
            // the device's default locale.
            currentDate = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
            rvStudentProfileList.setLayoutManager(new LinearLayoutManager(ctx));
            adapter = new RvStudentProfileAdapter(list, this);
            rvStudentProfileList.setAdapter(adapter);
            // get all the list of class-section
            getAllClassSection(Constants.appData.getActiveSessionCode());
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }


    private void initViews(View view) {
        rvStudentProfileList = view.findViewById(R.id.rvStudentProfileList);
        btChooseClass = view.findViewById(R.id.btChooseClass);
        tvClass = view.findViewById(R.id.tvClass);
        llHeader = view.findViewById(R.id.llHeader);
        div = view.findViewById(R.id.div);
    }

    private void initClicks() {
        btChooseClass.setOnClickListener(this);
    }

    @Override
    public void onItemClicked(int position) {
        // open student profile fragment
        Bundle bundle = new Bundle();
        // The position indexes the same list the adapter draws from, so it always maps to the
        // tapped row.
        bundle.putString("stdId", list.get(position).getStdId());
        bundle.putString("PAGE_FROM", "studentProfileList");
        StudentProfile fragment = new StudentProfile();
        fragment.setArguments(bundle);
        communicator.openFragment(fragment, "STUDENT_PROFILE");
    }

    @Override
    public void onClick(View v) {
        // Only the choose-class button is registered with this listener.
        switch (v.getId()){
            case R.id.btChooseClass:
                // open dialog
                openDialog("CHOOSE CLASS");
                break;
        }
    }

    private void openDialog(String dialogFor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_choose_exam, null);
        builder.setView(dialogView);
        // With cancel disabled both here and for outside touches, the dialog closes only through
        // OK or Cancel.
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        TextView tvHeader = dialogView.findViewById(R.id.tvHeader);
        RecyclerView rvSelectExams = dialogView.findViewById(R.id.rvSelectExams);
        TextView btOk = dialogView.findViewById(R.id.btOk), btCancel = dialogView.findViewById(R.id.btCancel);

        // Each opening creates a new adapter, and the field is replaced, so onClickHelper always
        // refreshes the adapter of the dialog now on screen.
        selectionAdapter = new RvSelectItemAdapter(classList, this);
        tvHeader.setText(dialogFor);
        rvSelectExams.setLayoutManager(new LinearLayoutManager(ctx));
        rvSelectExams.setAdapter(selectionAdapter);

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The selection is read back from the label, not from the selected flags, so
                // pressing OK on a reopened dialog without tapping a row sends the previously
                // chosen class again.
                String tempClassSec = tvClass.getText().toString().trim();

                if (!tempClassSec.equalsIgnoreCase("Select Class")) {
                    // class & section split
                    int pos = tempClassSec.lastIndexOf("-");
                    String classValue = tempClassSec.substring(0, pos);
                    // The tail keeps its leading hyphen, for example "-A", so the hyphen is
                    // stripped to leave only the section.
                    String secValue = tempClassSec.substring(pos).replace("-", "");
                    // send to server
                    getAllStudentList(Constants.appData.getActiveSessionCode(), classValue, currentDate, secValue);
                    // dismiss the dialog
                    dialog.dismiss();
                } else {
                    Toast.makeText(ctx, "Please select a class!", Toast.LENGTH_SHORT).show();
                }

            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });



    }

    @Override
    public void onClickHelper(int position) {
        // Single selection: every other row is cleared, so exactly the tapped row ends up
        // selected.
        for (int i = 0; i < classList.size(); i++) {
            if (i == position) {
                classList.get(i).setSelected(true);
            } else {
                classList.get(i).setSelected(false);
            }
        }

        // The whole list is redrawn because up to two rows change state: the old selection and the
        // new one.
        selectionAdapter.notifyDataSetChanged();
        // This label is what the OK handler later parses into class and section.
        tvClass.setText(classList.get(position).getClassSec());
    }

    public void getAllClassSection(String sessionCode) {

        // When offline, only a toast is shown and no request or progress dialog is created.
        if (Constants.isOnline(ctx)){

            try {
                // create json request body
                JSONObject jObject = new JSONObject();
                jObject.put("session_code", sessionCode);
                jObject.put("tid", Constants.appData.getStaffId());


                // Cancels an earlier class-section request still running, so two responses cannot
                // both refill classList.
                if (classSecListCall != null && !classSecListCall.isCancelled()){
                    classSecListCall.cancel(true);
                }
                final Dialog dialog = Constants.getProgressDialog(ctx, "");
                // The progress dialog is shown only while the activity is not finishing, so no
                // window is opened on an activity being torn down.
                if (!getActivity().isFinishing()){
                    dialog.show();
                }

                Log.e("getClassSecJson: ", jObject.toString()+" Url: "+ BackEnd.GET_CLASS_SEC_ACCORDING_TO_TEACHER_URL());

                classSecListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", jObject.toString(),new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        // The progress dialog is closed first on both the success and failure
                        // paths, whatever the response holds.
                        if (dialog != null && dialog.isShowing()){
                            dialog.dismiss();
                        }

                        if (response != null){
                            Log.e("School eDiary", "onSuccess: "+response.toString());
                            String jsonString = response.getResponseBody();

                            try {

                                JSONObject jObject = new JSONObject(jsonString);
                                JSONObject jResponse = jObject.getJSONObject("response");
                                // The payload is the array under response.as_class_teacher; each
                                // entry is a plain string such as "10-A" that becomes one
                                // selectable row.
                                JSONArray jData = jResponse.getJSONArray("as_class_teacher");

                                int count = jData.length();
                                // Clearing before the refill prevents duplicates on repeated calls
                                // and resets all selected flags, since fresh models start
                                // unselected.
                                classList.clear();
                                for (int i=0; i<count; i++){
                                    SelectItemsModel model = new SelectItemsModel();
                                    model.setClassSec(jData.getString(i));
                                    classList.add(model);
                                }


                            } catch (JSONException e) {
                                // A parse error part-way through the loop leaves classList holding
                                // only the rows added so far.
                                e.printStackTrace();
                                Log.e("School eDiary", "onSuccessJsonEx: "+e.getLocalizedMessage() );
                            }



                        }

                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog != null && dialog.isShowing()){
                            dialog.dismiss();
                        }

                        // A null failure response only closes the progress dialog; no toast is
                        // shown.
                        if (response != null){
                            Log.e("School eDiary", "onFailure: "+response.toString());
                            Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }

                    }
                });

                // Runs on the thread-pool executor, so it does not wait behind other AsyncTasks
                // queued on the default serial executor.
                classSecListCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_CLASS_SEC_ACCORDING_TO_TEACHER_URL());


            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "getClassSecJSonEx: "+e.getLocalizedMessage() );
            }

        } else {
            Toast.makeText(ctx, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }

    }

    public void getAllStudentList(String sessionCode, String className, String date, String section) {

        try {

            // A shimmer placeholder covers the list while students load; it is hidden again once
            // the response has been handled or the request has failed.
            skeletonScreen =
                    Skeleton.bind(rvStudentProfileList)
                            .adapter(adapter)
                            .duration(800)
                            .shimmer(true)
                            .angle(30)
                            .color(R.color.white)
                            .show();
            // create json request body
            JSONObject jObject = new JSONObject();
            // The session code travels under the key "sid", and the class and section go as
            // separate fields.
            jObject.put("sid", sessionCode);
            jObject.put("sclass", className);
            jObject.put("sections", section);

            // Cancels an earlier student request so a slower, older response cannot overwrite the
            // newer class's students.
            if (studentListCall != null && !studentListCall.isCancelled()){
                studentListCall.cancel(true);
            }
            Constants.getProgressDialog(ctx, "");

            Log.e("attendanceJson: ", jObject.toString() + " Url: "+ BackEnd.GET_ALL_STUDENT_ATTENDANCE_LIST_URL());

            studentListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", jObject.toString(),new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (response != null){
                        Log.e("School eDiary", "onSuccess: "+response.toString());
                        String jsonString = response.getResponseBody();

                        try {

                            JSONObject jObject = new JSONObject(jsonString);
                            // An error value of 0 marks success; any other value takes the branch
                            // that shows errmsg, or a generic message when errmsg is absent.
                            int error = jObject.getInt("error");
                            if (error == 0){
                                JSONArray jData = jObject.getJSONArray("response");

                                int totalCount = jData.length();
                                // Cleared even when the new result is empty, so the previous
                                // class's students disappear and the toast explains the empty
                                // screen.
                                list.clear();
                                if (totalCount != 0){
                                    for (int i=0; i<totalCount; i++){
                                        StudentProfileModel model = new StudentProfileModel();
                                        model.setStdId( jData.getJSONObject(i).getString("student_id"));
                                        model.setStdName( jData.getJSONObject(i).getString("student_name") );
                                        model.setStdImg( jData.getJSONObject(i).getString("image_url") );
                                        model.setStdRoll( jData.getJSONObject(i).getString("roll_no") );
                                        list.add(model);
                                    }
                                } else{
                                    Toast.makeText(ctx, "No student record found!", Toast.LENGTH_SHORT).show();
                                }
                                // The skeleton is hidden before the adapter is notified, so the
                                // refreshed rows replace the placeholder.
                                skeletonScreen.hide();
                                adapter.notifyDataSetChanged();


                            } else {
                                skeletonScreen.hide();
                                Toast.makeText(ctx, jObject.has("errmsg")? jObject.getString("errmsg"):ctx.getString(R.string.something_went_wrong) , Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("School eDiary", "onSuccessJsonEx: "+e.getLocalizedMessage() );
                            // Hiding here keeps the shimmer from staying on screen after a
                            // malformed response.
                            skeletonScreen.hide();
                        }



                    }

                }

                @Override
                public void onFailure(Response response) {
                    // The skeleton is hidden even when the response is null, though the toast
                    // needs a response.
                    skeletonScreen.hide();
                    if (response != null){
                        Log.e("School eDiary", "onFailure: "+response.toString());
                        Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }

                }
            });

            // Plain execute uses AsyncTask's default serial executor, unlike the class-section
            // request, which runs on the thread pool.
            studentListCall.execute(BackEnd.GET_ALL_STUDENT_BY_CLASS_SECTION_URL());


        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("School eDiary", "attendanceJSonEx: "+e.getLocalizedMessage() );
        }
    }
}
