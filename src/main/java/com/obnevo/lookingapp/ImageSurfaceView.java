package com.obnevo.lookingapp;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The type of LookingFor.mImageSurfaceView: a plain SurfaceView.
 */
public class ImageSurfaceView extends SurfaceView {
    public ImageSurfaceView(Context context) {
        super(context);
    }
}
