/*
 * Hosts the screens for adding a feed post: a bottom radio group swaps a fragment container
 * between image, link and poll forms, starting with images. The AddFeedEventHelper callback goBack
 * behaves like the back arrow.
 */
package com.obnomex.schoolediary.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.obnomex.schoolediary.Fragments.AddFeedImages;
import com.obnomex.schoolediary.Fragments.AddFeedLink;
import com.obnomex.schoolediary.Fragments.AddFeedPoll;
import com.obnomex.schoolediary.Interfaces.AddFeedEventHelper;
import com.obnomex.schoolediary.R;

public class AddFeed extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener, AddFeedEventHelper {
    private RadioGroup bottomNavRg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_feed);

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        bottomNavRg = findViewById(R.id.rgAddFeedBottomNav);
        bottomNavRg.setOnCheckedChangeListener(this);
        openFragment(0);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // Each check creates a new fragment instance, so switching tabs discards what the previous
        // form held; unknown ids are ignored.
        switch (i) {
            case R.id.rbImage:
                openFragment(0);
                break;
            case R.id.rbLink:
                openFragment(1);
                break;
            case R.id.rbPoll:
                openFragment(2);
                break;
        }
    }

    /**
     * Replaces whatever fragment is in the container without adding to the back stack, so back
     * leaves the activity.
     */
    private void openFragment(int screen) {
        getSupportFragmentManager().beginTransaction().replace(R.id.feedFragContainer, getFragment(screen),
                "").commit();
    }

    /**
     * 2 maps to poll, 1 to link, and any other value to images.
     */
    private Fragment getFragment(int screen) {
        if (screen == 2) {
            return new AddFeedPoll();
        } else if (screen == 1) {
            return new AddFeedLink();
        }
        return new AddFeedImages();
    }

    @Override
    public void goBack() {
        onBackPressed();
    }
}
