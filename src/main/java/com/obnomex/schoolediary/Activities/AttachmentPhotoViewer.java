/*
 * Builds a swipeable pager from a serialized attachment list passed in the launching intent. Each
 * item becomes an AttachmentPhotoFrag page, which receives its own AttachmentModel under the
 * "model" argument key.
 */
package com.obnomex.schoolediary.Activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.schoolediary.Adapters.ViewPagerAdapter;
import com.obnomex.schoolediary.Fragments.AttachmentPhotoFrag;
import com.obnomex.schoolediary.Models.AttachmentModel;
import com.obnomex.schoolediary.R;

import java.util.List;

/**
 * Pages through the image attachments in the "list" extra, starting at "pos".
 */
public class AttachmentPhotoViewer extends AppCompatActivity {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachment_photo_viewer);
        // The extra must be present, because a missing "list" leaves null and list.size() below
        // throws.
        List<AttachmentModel> list = (List<AttachmentModel>) getIntent().getSerializableExtra("list");
        ViewPager vp = findViewById(R.id.vp);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), 1);
        for (int i = 0; i < list.size(); i++) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("model", list.get(i));
            Fragment fragment = new AttachmentPhotoFrag();
            fragment.setArguments(bundle);
            adapter.addFragments(fragment, "");
        }
        vp.setAdapter(adapter);
        // Opens on the first page when "pos" is absent, and ViewPager clamps an out-of-range index
        // to the nearest page.
        vp.setCurrentItem(getIntent().getIntExtra("pos", 0));
        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());
    }
}
