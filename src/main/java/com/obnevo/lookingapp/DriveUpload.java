/*
 * Holds the request codes and log tag used with LookingFor, whose onActivityResult uses
 * REQUEST_CODE_CREATOR and REQUEST_CODE_CAPTURE_IMAGE to chain a camera capture.
 */
package com.obnevo.lookingapp;

import android.content.Context;
import android.graphics.Bitmap;

public class DriveUpload {
    private Context mContext;


    public static final String TAG = "drive-quickstart";
    public static final int REQUEST_CODE_CAPTURE_IMAGE = 1;
    public static final int REQUEST_CODE_CREATOR = 2;
    public static final int REQUEST_CODE_RESOLUTION = 3;
    public static final int RC_SIGN_IN = 4;


    private Bitmap mBitmapToSave;

    private String mPath;


}
