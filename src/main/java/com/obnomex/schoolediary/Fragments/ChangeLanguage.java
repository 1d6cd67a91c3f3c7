/*
 * Lets the user pick the app language from three choices shown in a three-column grid, with the
 * currently saved language marked. Tapping a grid item moves the mark to it and changes the
 * continue button's text. The continue button saves the code of the marked language and restarts
 * the screens from Splash. The three arrays are parallel by index: the display name, the stored
 * code and the button text for each language.
 */
package com.obnomex.schoolediary.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Activities.Splash;
import com.obnomex.schoolediary.Adapters.LanguageRvAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.SelectItemsModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class ChangeLanguage extends Fragment implements LanguageRvAdapter.OnItemClickHelper {
    private static final String TAG = "ChangeLanguage";
    private Context ctx;
    private Communicator comm;
    private View view;

    private final List<SelectItemsModel> list = new ArrayList<>();
    private LanguageRvAdapter adapter;
    private Button continueBtn;
    private RecyclerView rv;
    /**
     * The continue handler switches on these display names, so each name must match its case label
     * exactly.
     */
    private final String[] language = new String[]{"English", "বাংলা","हिंदी"};
    private final String[] languageCodes = new String[]{"en", "bn", "hi"};
    private final int[] continueBtnText = new int[]{
            R.string.continue_with_english,
            R.string.continue_with_bengali,
            R.string.continue_with_hindi
    };

    public ChangeLanguage() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ctx = context;
        comm = (Communicator) ctx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_change_language, container, false);
            SelectItemsModel model;
            for (int i = 0; i < language.length; i++) {
                model = new SelectItemsModel();
                model.setLanguageName(language[i]);
                model.setLanguageCode(languageCodes[i]);
                // If the saved language matches no code, no item starts out marked, and continue
                // falls back to English.
                model.setSelected(Constants.appData.getAppLanguage().equals(model.getLanguageCode()));
                list.add(model);
            }

            continueBtn = view.findViewById(R.id.continueBtn);
            rv = view.findViewById(R.id.rv);
            adapter = new LanguageRvAdapter(list, this);
            rv.setAdapter(adapter);
            // Three columns fit the three languages in one row.
            rv.setLayoutManager(new GridLayoutManager(ctx, 3));

            continueBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Holds a display name, not a code: the loop copies the marked item's name,
                    // and the switch maps it to "en", "bn" or "hi".
                    String lanCode = "English";
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).isSelected()) {
                            lanCode = list.get(i).getLanguageName();
                            break;
                        }
                    }

                    switch (lanCode) {
                        case "English":
                            Constants.appData.setAppLanguage("en");
                            startActivity(new Intent(ctx, Splash.class));
                            // finishAffinity closes this activity and the ones below it in the
                            // task, so Back cannot return to screens built in the earlier
                            // language.
                            getActivity().finishAffinity();
                            break;

                        case "বাংলা":
                            Constants.appData.setAppLanguage("bn");
                            ctx.startActivity(new Intent(ctx, Splash.class));
                            getActivity().finishAffinity();
                            break;

                        case "हिंदी":
                            Constants.appData.setAppLanguage("hi");
                            startActivity(new Intent(ctx, Splash.class));
                            getActivity().finishAffinity();
                            break;
                    }
                }
            });
        }

        // Set on every onCreateView, including when the cached view is reused; the drawer stays
        // locked while this screen is shown.
        comm.setActionBarType(1);
        comm.setDrawerEnabled(false);
        comm.setActionBarText(ctx.getString(R.string.change_language));

        return view;
    }

    @Override
    public void onClickHelper(int pos) {
        // Negative positions are ignored; otherwise exactly one item ends up marked.
        if (pos > -1) {
            for (int i = 0; i < list.size(); i++) {
                list.get(i).setSelected(false);
            }
            list.get(pos).setSelected(true);
            // A full refresh redraws the item that lost its mark as well as the one that gained
            // it.
            adapter.notifyDataSetChanged();

            // The position indexes continueBtnText directly, so the grid order must match the
            // order of the string resources, for example position 2 gives the Hindi text.
            continueBtn.setText(continueBtnText[pos]);
        }
    }
}
