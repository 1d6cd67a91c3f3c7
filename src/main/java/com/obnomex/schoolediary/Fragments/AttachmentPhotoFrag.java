/*
 * Shows one attachment image in a zoomable PhotoView, loading the model's file URL with Picasso.
 */
package com.obnomex.schoolediary.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.PhotoView;
import com.obnomex.schoolediary.Models.AttachmentModel;
import com.obnomex.schoolediary.R;
import com.squareup.picasso.Picasso;

public class AttachmentPhotoFrag extends Fragment {

    public AttachmentPhotoFrag() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_attachment_photo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Needs a Serializable AttachmentModel under the "model" argument key; with no arguments
        // set, getArguments() returns null and this line throws. An empty URL shows the
        // placeholder directly, and a failed load shows the same icon through error().
        AttachmentModel model = (AttachmentModel) getArguments().getSerializable("model");
        PhotoView imgview = view.findViewById(R.id.photoView);
        if(!model.getFileUrl().isEmpty()){
            Picasso.get()
                    .load(model.getFileUrl())
                    .error(R.drawable.ic_picture)
                    .into(imgview);
        }else{
            imgview.setImageResource(R.drawable.ic_picture);
        }
    }
}
