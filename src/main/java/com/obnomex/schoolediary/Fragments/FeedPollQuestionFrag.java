/*
 * Shows one question of a feed poll as a single-choice option list and submits the text of the
 * chosen option. onAttach reads the FeedsModel and the question index from the fragment arguments
 * and creates one unchecked flag per option. The adapter and onChecked share that flag list, and
 * onChecked keeps at most one flag true. The submit button posts the poll id with the answer and,
 * on a zero error code, tells the host through PollEventHelper.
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
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Adapters.FeedPollOptionsRvAdapter;
import com.obnomex.schoolediary.Interfaces.PollEventHelper;
import com.obnomex.schoolediary.Models.FeedsModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedPollQuestionFrag extends Fragment implements FeedPollOptionsRvAdapter.OnCheckedHelper {

    private Button submitBtn;
    private PollEventHelper eventHelper;
    /**
     * Replaced in onAttach by the option list of the selected question.
     */
    private List<String> optionsList = new ArrayList<>();
    /**
     * Parallel to optionsList: index i is true when option i is chosen.
     */
    private final List<Boolean> checkedList = new ArrayList<>();
    private FeedPollOptionsRvAdapter optionsRvAdapter;
    private FeedsModel model;
    private Context ctx;
    private AsyncCall submitCall;
    private final static String TAG = "FeedPollQuestionFrag";

    public FeedPollQuestionFrag() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_poll_queestion, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.ctx = context;
        // The host activity must implement PollEventHelper, otherwise this cast throws
        // ClassCastException.
        eventHelper = (PollEventHelper) context;
        // The arguments must hold a FeedsModel under "model" and a valid question index under
        // "pos"; pos picks the question_list entry that supplies the options.
        model = (FeedsModel) getArguments().getSerializable("model");
        optionsList = model.getPoll_items().getQuestion_list().get(getArguments().getInt("pos")).getOption();

        // One false flag is added per option so the two lists line up by index.
        for (int i = 0; i < optionsList.size(); i++) {
            checkedList.add(false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        submitBtn = view.findViewById(R.id.submitBtn);
        RecyclerView optionsRv = view.findViewById(R.id.optionsRv);
        TextView tvQuestion = view.findViewById(R.id.tvQuestion);
        optionsRv.setAdapter(optionsRvAdapter = new FeedPollOptionsRvAdapter(optionsList, checkedList, this));
        optionsRv.setLayoutManager(new LinearLayoutManager(ctx));
        // The heading shows the feed model's name, not text from the selected question entry.
        tvQuestion.setText(String.format("%s", model.getName()));

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // indexOf returns the first true flag; onChecked ensures there is at most one.
                if (checkedList.contains(true)) {
                    int pos = checkedList.indexOf(true);
                    // The option text itself is sent as the answer, not its index.
                    submit(optionsList.get(pos));
                } else {
                    Toast.makeText(ctx, getString(R.string.please_select_an_option), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void submit(String answer) {
        if (Constants.isOnline(ctx)) {
            // Cancels an earlier submit that is still running, so a double tap does not send two
            // answers.
            if (submitCall != null && !submitCall.isCancelled()) {
                submitCall.cancel(true);
            }
            try {
                JSONObject params = new JSONObject();
                params.put("feed_poll_id", model.getPoll_items().getId());
                params.put("answer", answer);

                final Dialog dialog = Constants.getProgressDialog(ctx, "");
                if (getActivity() != null && !getActivity().isFinishing()) {
                    dialog.show();
                }
                submitCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", params.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        try {
                            JSONObject jsonObj = new JSONObject(response.getResponseBody());
                            // An error value of 0 means the answer was stored; the host is then
                            // told, so it can move on.
                            if (jsonObj.getInt("error") == 0) {
                                Toast.makeText(ctx, R.string.successfully_submitted, Toast.LENGTH_LONG).show();
                                eventHelper.onAnswerSubmitted();
                            } else {
                                Toast.makeText(ctx, jsonObj.getString("errmsg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "submit: ", e);
                            Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                });
                // The thread-pool executor lets this request run alongside other AsyncTasks
                // instead of queueing on the serial default executor.
                submitCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_ANSWER_POLL_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "submit: ", e);
                Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        } else {
            // When offline nothing is sent and the selection is kept.
            Toast.makeText(ctx, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onChecked(int pos) {
        if (pos > -1) {
            for (int i = 0; i < checkedList.size(); i++) {
                checkedList.set(i, false);
            }
            checkedList.set(pos, true);
            optionsRvAdapter.notifyDataSetChanged();
        }
    }
}
