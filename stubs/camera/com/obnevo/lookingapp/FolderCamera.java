// Stand-in for the camera device, as a Robolectric shadow: a back (id 0) and a front (id 1)
// camera whose pictures are the JPEGs of a folder, handed out in name order; the last one is
// handed again once they run out. Focusing succeeds at once.
package com.obnevo.lookingapp;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@Implements(Camera.class)
public class FolderCamera extends ShadowCamera {
    private static File[] frames = new File[0];
    private static int next;
    @RealObject
    private Camera camera;

    /** Registers both cameras; their pictures come from the JPEGs of the folder. */
    public static void use(File folder) {
        frames = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".jpg"));
        Arrays.sort(frames);
        next = 0;
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            addCameraInfo(facing, info);
        }
    }

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        callback.onAutoFocus(true, camera);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        try {
            byte[] data = Files.readAllBytes(frames[Math.min(next++, frames.length - 1)].toPath());
            if (jpeg != null)
                jpeg.onPictureTaken(data, camera);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
