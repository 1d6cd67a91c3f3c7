/*
 * Shows the results of a feed poll passed in through the fragment arguments under "model". Vote
 * counts from the poll analysis are summed into a participant total. Each option of the first
 * question becomes a PollResultOptions row holding its text and its share of that total. The rows
 * feed a RecyclerView adapter along with the user's own poll answer, and then the poll name, the
 * total and a role-dependent participation section are filled in.
 */
package com.obnomex.schoolediary.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Adapters.FeedPollResultOptionsRvAdapter;
import com.obnomex.schoolediary.Models.FeedsModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class FeedPollResultFrag extends Fragment {

    private static final String TAG = "FeedPollResultFrag";
    private Context ctx;
    private LinearLayout userParticipationLL;
    private RecyclerView rv;
    private final List<PollResultOptions> list = new ArrayList<>();
    private FeedPollResultOptionsRvAdapter adapter;
    private TextView polTopicTv, totalParticipantTv;
    private final long endTimeMilli = 0;
    private CountDownTimer timer;

    private FeedsModel model = new FeedsModel();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ctx = context;
        // The arguments must carry a serializable FeedsModel under "model"; it replaces the empty
        // default before onViewCreated reads it.
        model = (FeedsModel) getArguments().getSerializable("model");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed_poll_result, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        List<FeedsModel.FeedPoll.PollQuestion> questionList = model.getPoll_items().getQuestion_list();
        // Only the first question's options are shown. The option count also bounds the reads from
        // the analysis list below, so that list must hold at least that many entries, each a
        // numeric string.
        int optionSize = questionList.get(0).getOption().size();
        // Clearing the shared list keeps rows from piling up when the view is created again for
        // the same fragment instance.
        list.clear();

        //sum the vote counts of all options to get the total number of participants
        int total = 0;
        if (model.getPoll_items().getPoll_analysis().size() > 0){
            for (int i = 0; i < optionSize; i++) {
                total = total + Integer.parseInt(model.getPoll_items().getPoll_analysis().get(i).getOption());
            }
        }

        for (int j = 0; j < optionSize; j++) {
            PollResultOptions options = new PollResultOptions();

            //setting text
            options.setOption(model.getPoll_items().getQuestion_list().get(0).getOption().get(j));

            //percentage of votes for this option, or 0 when there is no analysis data
            if (model.getPoll_items().getPoll_analysis().size() > 0 && total > 0) {
                int value = Integer.parseInt(model.getPoll_items().getPoll_analysis().get(j).getOption());
                // The division is done in int before the float conversion, so 1 vote out of 3
                // gives 1*100/3 = 33; shares are truncated and sum to at most 100.
                float percentage = value * 100 / total;
                options.setPercentage((int)percentage);
            }else{
                // Also reached when every count is zero, so no division by zero happens.
                options.setPercentage(0);
            }

            list.add(options);
            Log.e(TAG, "onViewCreated: "+ options.toString() );
        }

        userParticipationLL = view.findViewById(R.id.userParticipationLL);
        rv = view.findViewById(R.id.rv);
        polTopicTv = view.findViewById(R.id.pollTopicTv);
        totalParticipantTv = view.findViewById(R.id.totalParticipantTv);

        //recycler view data
        adapter = new FeedPollResultOptionsRvAdapter(list, model.getPoll_answer().getAnswer());
        rv.setAdapter(adapter);
        rv.setLayoutManager(new LinearLayoutManager(ctx));

        //setting values
        polTopicTv.setText(model.getName());
        totalParticipantTv.setText(getString(R.string.total_participants, total)); //total participants
        // Users logged in as "STUDENT_PARENT" do not see the participation section; all other
        // roles do.
        userParticipationLL.setVisibility(Constants.appData.getLoggedInAs().equals("STUDENT_PARENT") ? View.GONE : View.VISIBLE);

    }

    /**
     * Row model for one option: its label and its whole-number percentage, defaulting to an empty
     * string and 0.
     */
    public static class PollResultOptions {
        private String option = "";
        private int percentage = 0;

        public String getOption() {
            return option;
        }

        public void setOption(String option) {
            this.option = option;
        }

        public int getPercentage() {
            return percentage;
        }

        public void setPercentage(int percentage) {
            this.percentage = percentage;
        }

        @Override
        public String toString() {
            return "PollResultOptions{" +
                    "percentage=" + percentage +
                    '}';
        }
    }
}
