/*
 * Edits the options of a poll, one EditText row per string in list, writing typed text straight
 * back into that list. Add and remove buttons, the keyboard Done action and backspace on an empty
 * field become OnItemClickedHelper calls; the host is expected to change list and notify the
 * adapter, since this adapter only overwrites entries in place. Button visibility never offers
 * removal on the first two rows and hides add on a sixth option.
 */
package com.obnomex.schoolediary.Adapters;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.R;

import java.util.List;

public class RvPollOptionsAdapter extends RecyclerView.Adapter<RvPollOptionsAdapter.VH> {
    private List<String> list;

    private OnItemClickedHelper helper;


    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_poll_option_et, parent, false);
        return new VH(v);
    }

    public RvPollOptionsAdapter(List<String> list, OnItemClickedHelper helper) {
        this.list = list;
        this.helper = helper;
    }

    @Override
    public void onBindViewHolder(@NonNull final VH holder, final int position) {
        // pos is captured at bind time and used by every listener below, so the helper gets the
        // position the row had when it was bound.
        final int pos = holder.getAdapterPosition();

        if (pos == 0) {
            //0th position
            holder.addBtn.setVisibility(View.GONE);
            holder.removeBtn.setVisibility(View.GONE);
        } else if (pos == 1) {
            //1st position, add button only while there are two options
            if(list.size()>2){
                holder.addBtn.setVisibility(View.GONE);
                holder.removeBtn.setVisibility(View.GONE);
            }else{
                holder.addBtn.setVisibility(View.VISIBLE);
                holder.removeBtn.setVisibility(View.GONE);
            }
        }else if (pos == list.size() - 1) {
            // Index 5 is the sixth option, so it offers removal but no add; e.g. with four options
            // rows 0 and 1 show nothing, row 2 remove only, and row 3 add and remove.
            if(pos==5) {
                //last 6th option
                holder.addBtn.setVisibility(View.GONE);
                holder.removeBtn.setVisibility(View.VISIBLE);
            }else {
                //last position - not 6th option
                holder.addBtn.setVisibility(View.VISIBLE);
                holder.removeBtn.setVisibility(View.VISIBLE);
            }
        }else {
            //any middle option
            holder.addBtn.setVisibility(View.GONE);
            holder.removeBtn.setVisibility(View.VISIBLE);
        }



        holder.addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the row that asked is reported; inserting the new option is left to the
                // helper.
                helper.onAddClicked(pos);
            }
        });

        holder.removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.onRemoveClicked(pos);
            }
        });

        holder.optionEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Done on the last row (index 1 or higher) acts like the add button, and Done on
                // row 0 moves focus to row 1; returning false leaves the IME's own handling in
                // place.
                if (v.getId() == holder.optionEt.getId() && actionId == EditorInfo.IME_ACTION_DONE) {
                    if (pos == list.size() - 1 && pos >= 1) {

                        helper.onAddClicked(pos);
                    }

                    if (pos == 0)
                        helper.focusNext(0);
                }
                return false;
            }
        });

        holder.optionEt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                String txt = ((EditText)v).getText().toString();

                // Only a key press on an already empty field counts: delete or back removes the
                // row if its index is above 1, otherwise focus moves to the previous row, since
                // rows 0 and 1 can't be removed.
                if(txt.length()==0){
                    if(event!=null){
                        if (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_DEL || event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
                            if (pos > 1) {
                                // performClick runs the remove listener, which calls
                                // onRemoveClicked with this row's bound position.
                                holder.removeBtn.performClick();
                            }else{
                                helper.focusPrevious(pos);
                            }
                        }
                    } else {
                        Log.e("School eDiary", "onEditorAction: event null");
                    }
                }
                // Returning false lets the EditText still process the key.
                return false;
            }
        });


        // Set last, after the listeners; the holder's text watcher then writes the same value back
        // into list.
        holder.optionEt.setText(list.get(pos));
    }

    @Override
    public void onViewRecycled(@NonNull VH holder) {
        super.onViewRecycled(holder);
        // Click, editor and key listeners are cleared on recycle and reattached on bind; the text
        // watcher stays, since it is added once per holder.
        holder.addBtn.setOnClickListener(null);
        holder.removeBtn.setOnClickListener(null);
        holder.optionEt.setOnEditorActionListener(null);
        holder.optionEt.setOnKeyListener(null);
    }

    public class VH extends RecyclerView.ViewHolder {

        EditText optionEt;

        CardView addBtn, removeBtn;

        public VH(@NonNull View v) {
            super(v);
            addBtn = (CardView) v.findViewById(R.id.addOptionBtn);
            removeBtn = (CardView) v.findViewById(R.id.removeOptionBtn);
            optionEt = (EditText) v.findViewById(R.id.etPollOption);

            // Added once per holder; it reads the current adapter position on each edit, so text
            // lands in the entry the row now shows.
            optionEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    list.set(getAdapterPosition(), s.toString());
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Implemented by the host, which owns changes to list and moves focus between option rows.
     */
    public interface OnItemClickedHelper {
        void onAddClicked(int position);

        void onRemoveClicked(int position);

        void focusNext(int position);

        void focusPrevious(int position);
    }
}
