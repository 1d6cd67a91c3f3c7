// Stand-in for the image cropper library: the builder Utils/Cam chains. No cropping screen
// exists here, so start() opens nothing and no crop result is delivered.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.Fragment;

public class CropImage {

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder();
    }

    public static class ActivityBuilder {

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            return this;
        }

        public ActivityBuilder setMultiTouchEnabled(boolean enabled) {
            return this;
        }

        public ActivityBuilder setAutoZoomEnabled(boolean enabled) {
            return this;
        }

        public ActivityBuilder setShowCropOverlay(boolean show) {
            return this;
        }

        public ActivityBuilder setRequestedSize(int width, int height) {
            return this;
        }

        public ActivityBuilder setAspectRatio(int x, int y) {
            return this;
        }

        public void start(Context context, Fragment fragment) {
        }
    }
}
