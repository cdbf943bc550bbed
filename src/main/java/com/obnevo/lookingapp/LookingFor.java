/*
 * A preference screen that copies capture, schedule and MQTT settings into static fields of
 * RecordingService, and starts that service when recording is enabled. onCreate reads the stored
 * preferences once, caches the front and main camera parameters, and fills the flash, focus and
 * resolution lists from the selected camera. onSharedPreferenceChanged then updates the matching
 * static field as the user edits each setting. Static helpers zip and unzip files, and the toast,
 * log and battery helpers reach the activity through the static Instance, so they do nothing or
 * return -1 before onCreate has set it.
 */
package com.obnevo.lookingapp;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.netcompss.ffmpeg4android.GeneralUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The activity is its own preference listener: it registers in onCreate and unregisters in
 * onDestroy, so edits reach RecordingService only while it exists.
 */
public class LookingFor extends PreferenceActivity implements SurfaceHolder.Callback, SharedPreferences.OnSharedPreferenceChangeListener {
    public static SurfaceView mSurfaceView;
    public static Camera camera;
    public static ImageSurfaceView mImageSurfaceView;
    public static SurfaceHolder mSurfaceHolder;
    private Button captureButton;
    private ImageView capturedImageHolder;
    private SeekBar sensBar, timeBar;
    private FrameLayout cameraPreviewLayout;
    private static TextView log, logSens, logSleep;
    /**
     * Set in onCreate and read by the static helpers; while it is null, toastShortColor and log do
     * nothing and getBatteryPercentage returns -1.
     */
    static LookingFor Instance;
    private PowerManager.WakeLock mWakeLock;
    private ListPreference listFlash, listAutofocus, listResolution;
    private TimePreference schedule_start, schedule_end;
    /**
     * Default shared preferences, assigned in onCreate and null before then.
     */
    public static SharedPreferences pref;
    public static final String TAG = "LookFor";
    public static boolean write_info=true;
    /**
     * count numbers the files that pictureCallback writes and restarts at 0 with each new process;
     * JPEG_QUALITY holds the mapped value, not the 0-100 setting (see onCreate).
     */
    public static int count = 0, JPEG_QUALITY = 8;
    private List<Camera.Size> mPictureSizes;
    /**
     * Cleared by pictureCallback once a picture is written; it stays set when saving throws.
     */
    public boolean save_process;

    /**
     * Folder name under the external storage root, created by onCreate if it is missing.
     */
    public static String WORKING_PATH = "CamMoLapse";

    // Saves a taken picture as a numbered JPEG in the public pictures folder
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Decodes the camera's JPEG bytes and compresses them again at quality 90, independent
            // of JPEG_QUALITY.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            try {
                String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/picFolder/";
                File newdir = new File(dir);
                newdir.mkdirs();
                // count++ gives the names 0.jpg, 1.jpg and so on; false truncates a file of the
                // same name, as happens after a new process resets count.
                FileOutputStream out = new FileOutputStream(dir + "/" + count++ + ".jpg", false);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
                out.close();
                save_process = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before the findPreference calls below can find their
        // entries.
        addPreferencesFromResource(R.xml.preferences);
        Instance = this;

        File workf = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +File.separator +WORKING_PATH);
        if (!workf.exists())
            workf.mkdirs();

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.registerOnSharedPreferenceChangeListener(this);

        // A higher setting gives a smaller value: a setting of 0 gives 100^2.3, about 39810, a
        // setting of 50 gives about 8086, and 100 gives 0.
        RecordingService.SENSITIVITY = (int) Math.pow((100.0 - pref.getInt("SENSETIVITY", 0)), 2.3f);
        // 100 * (setting + 1)^2 milliseconds, with a floor of 1000: settings 0 to 2 (100, 400 and
        // 900 ms) all become 1000, and a setting of 3 gives 1600.
        RecordingService.SLEEP_TIME = (int) (100.0 * Math.pow(pref.getInt("SLEEP_TIME", 0) + 1, 2.0));
        RecordingService.SLEEP_TIME = RecordingService.SLEEP_TIME < 1000 ? 1000 : RecordingService.SLEEP_TIME;
        RecordingService.DO_ZIP = pref.getBoolean("ZIP", false);
        RecordingService.DO_VIDEO = pref.getBoolean("MP4", false);
        RecordingService.IS_WORK = pref.getBoolean("IS_WORK", false);
        RecordingService.MIN_ZIP_FRAMES = Integer.parseInt(pref.getString("ZIP_COUNT", "50"));
        RecordingService.RESOLUTION = Integer.parseInt(pref.getString("RESOLUTION", "0"));
        RecordingService.FLASH_OPTION = pref.getString("FLASH_OPTION", "off");
        RecordingService.AUTOFOCUS_OPTION = pref.getString("AUTOFOCUS_OPTION", "auto");
        RecordingService.AUTOFOCUS_DELAY = Integer.parseInt(pref.getString("AUTOFOCUS_DELAY", "500"));
        JPEG_QUALITY = Integer.parseInt(pref.getString("JPEG_QUALITY", "60"));
        // Maps the 0-100 setting onto a small reversed scale: 60 gives (40 / 5.5) + 1 = 8.27, cast
        // to 8; 100 gives 1; 0 gives 19.
        JPEG_QUALITY = (int) ((100 - JPEG_QUALITY) / 5.5f + 1f);
        // The camera choice is stored as the string "1" or "0"; any value other than "1" selects
        // the main camera.
        RecordingService.CAM_FRONT = "1".equals(pref.getString("CAM_FRONT", "0"));
        RecordingService.SCHEDULE_START = pref.getLong("SCHEDULE_START", 0);
        RecordingService.SCHEDULE_END = pref.getLong("SCHEDULE_END", 0);

        RecordingService.IS_MQTT_WORK = pref.getBoolean("IS_MQTT_WORK", false);
        RecordingService.MQTT_SERVER = pref.getString("MQTT_SERVER", "broker.hivemq.com");
        RecordingService.MQTT_SERVER_PORT = Integer.parseInt(pref.getString("MQTT_SERVER_PORT", "1883"));
        RecordingService.MQTT_TOPIC = pref.getString("MQTT_TOPIC", "/security/motion/camera/"+Build.MODEL);

        // setText persists the value, so on a first run the model-based default topic is saved and
        // shown in the field.
        EditTextPreference editText = (EditTextPreference)findPreference("MQTT_TOPIC");
        editText.setText(RecordingService.MQTT_TOPIC);

        listFlash = (ListPreference) findPreference("FLASH_OPTION");
        listAutofocus = (ListPreference) findPreference("AUTOFOCUS_OPTION");
        listResolution = (ListPreference) findPreference("RESOLUTION");

        // Camera parameters are cached in RecordingService statics, so the cameras are opened only
        // when either cache is empty; both are then read again.
        if (RecordingService.cpFront == null || RecordingService.cpMain == null) {
            RecordingService.cpFront = getCamParam(true);
            RecordingService.cpMain = getCamParam(false);
        }
        Camera.Parameters cp = RecordingService.CAM_FRONT ? RecordingService.cpFront : RecordingService.cpMain;

        // cp is null when the chosen camera is missing or can't be opened, and a camera without a
        // flash has no flash modes; their lists are left empty.
        String[] flashVals = cp == null || cp.getSupportedFlashModes() == null ? new String[]{} : cp.getSupportedFlashModes().toArray(new String[]{});
        listFlash.setEntries(flashVals);
        listFlash.setEntryValues(flashVals);
        String[] focusVals = cp == null ? new String[]{} : cp.getSupportedFocusModes().toArray(new String[]{});
        listAutofocus.setEntries(focusVals);
        listAutofocus.setEntryValues(focusVals);

        schedule_start = (TimePreference) findPreference("SCHEDULE_START");
        schedule_end = (TimePreference) findPreference("SCHEDULE_END");


        // Must run after listResolution is assigned, because it fills that list; it also sets
        // PICTURE_WIDTH and PICTURE_HEIGHT from the stored RESOLUTION index.
        updatePictureSizes(cp);

        GeneralUtils.checkForPermissionsMAndAbove(this, true);

        // When recording was left enabled, the service starts again as soon as the screen opens.
        if (RecordingService.IS_WORK) {
            Intent intent = new Intent(this, RecordingService.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplication().getApplicationContext().startService(intent);
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful REQUEST_CODE_CREATOR result launches the system camera with
        // REQUEST_CODE_CAPTURE_IMAGE; the result of that capture falls to default and is ignored.
        switch (requestCode) {
            case DriveUpload.REQUEST_CODE_CREATOR:
                if (resultCode == RESULT_OK) {
                    Intent ca = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(ca, DriveUpload.REQUEST_CODE_CAPTURE_IMAGE);

                }
                break;
            default:
                break;
        }
        System.out.println();
    }

    /**
     * Entries read "WxH" and values are list indices, so RESOLUTION only has meaning for the
     * camera whose list was loaded. Width and height change only when RESOLUTION is a valid index.
     * A null cp, for a camera that is missing or can't be opened, gives an empty list.
     */
    private void updatePictureSizes(Camera.Parameters cp) {
        mPictureSizes = cp == null ? new ArrayList<Camera.Size>() : cp.getSupportedPictureSizes();
        String[] sizes = new String[mPictureSizes.size()], sizeValues = new String[sizes.length];
        for (int i = 0; i < sizeValues.length; i++) {
            sizes[i] = mPictureSizes.get(i).width + "x" + mPictureSizes.get(i).height;
            sizeValues[i] = i + "";
            // With sizes [4000x3000, 1920x1080] and RESOLUTION 1, the list shows both sizes with
            // the values "0" and "1", and the picture size becomes 1920x1080.
            if (i == RecordingService.RESOLUTION) {
                RecordingService.PICTURE_WIDTH = mPictureSizes.get(i).width;
                RecordingService.PICTURE_HEIGHT = mPictureSizes.get(i).height;
            }
        }
        listResolution.setEntries(sizes);
        listResolution.setEntryValues(sizeValues);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each branch recomputes only the fields tied to the changed key, using the same formulas
        // as onCreate so both paths give equal values.
        if ("SENSETIVITY".equals(key)) {
            RecordingService.SENSITIVITY = (int) Math.pow((100 - pref.getInt("SENSETIVITY", 0)), 2.3f);
            toastShortColor("Sensetivity : " + RecordingService.SENSITIVITY, Color.argb(255, 0, 20, 100));
        } else if ("SLEEP_TIME".equals(key)) {
            RecordingService.SLEEP_TIME = (int) (100.0 * Math.pow((pref.getInt("SLEEP_TIME", 0) + 1), 2.0));
            RecordingService.SLEEP_TIME = RecordingService.SLEEP_TIME < 1000 ? 1000 : RecordingService.SLEEP_TIME;
            // Integer division in the message: 1600 ms shows as 1 sec.
            toastShortColor("Shot every : " + RecordingService.SLEEP_TIME / 1000 + " sec.", Color.argb(255, 0, 100, 20));
        } else if ("ZIP".equals(key)) {
            RecordingService.DO_ZIP = sharedPreferences.getBoolean(key, false);
        } else if ("MP4".equals(key)) {
            RecordingService.DO_VIDEO = sharedPreferences.getBoolean(key, false);
        } else if ("ZIP_COUNT".equals(key)) {
            RecordingService.MIN_ZIP_FRAMES = Integer.parseInt(sharedPreferences.getString("ZIP_COUNT", "50"));
        } else if ("IS_WORK".equals(key)) {
            boolean ok = pref.getBoolean("IS_WORK", false);
            // The service is started only on an off-to-on change; turning the setting off only
            // clears IS_WORK.
            if (!RecordingService.IS_WORK && ok) {
                Intent intent = new Intent(this, RecordingService.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplication().getApplicationContext().startService(intent);
            }
            RecordingService.IS_WORK = ok;
        } else if ("RESOLUTION".equals(key)) {
            RecordingService.RESOLUTION = Integer.parseInt(pref.getString("RESOLUTION", "0"));
            // The index refers to the current camera's mPictureSizes, so updatePictureSizes must
            // have loaded the list for that camera.
            RecordingService.PICTURE_WIDTH = mPictureSizes.get(RecordingService.RESOLUTION).width;
            RecordingService.PICTURE_HEIGHT = mPictureSizes.get(RecordingService.RESOLUTION).height;
        } else if ("JPEG_QUALITY".equals(key)) {
            JPEG_QUALITY = Integer.parseInt(pref.getString("JPEG_QUALITY", "60"));
            JPEG_QUALITY = (int) ((100 - JPEG_QUALITY) / 5.5f + 1f);
        } else if ("FLASH_OPTION".equals(key)) {
            RecordingService.FLASH_OPTION = sharedPreferences.getString(key, "off");
        } else if ("AUTOFOCUS_OPTION".equals(key)) {
            RecordingService.AUTOFOCUS_OPTION = sharedPreferences.getString(key, "auto");
        } else if ("AUTOFOCUS_DELAY".equals(key)) {
            RecordingService.AUTOFOCUS_DELAY = Integer.parseInt(pref.getString(key, "500"));
        } else if ("CAM_FRONT".equals(key)) {
            RecordingService.CAM_FRONT = "1".equals(pref.getString("CAM_FRONT", "0"));
            // picture sizes depend on the camera
            RecordingService.RESOLUTION = 0;
            // RESOLUTION is reset to 0 first, so updatePictureSizes takes the first size of the
            // newly chosen camera.
            updatePictureSizes(RecordingService.CAM_FRONT ? RecordingService.cpFront : RecordingService.cpMain);
        } else if ("SCHEDULE_START".equals(key)) {
            RecordingService.SCHEDULE_START = pref.getLong("SCHEDULE_START", 0);
            // Keeps START at or below END: a later start pushes the end up to it and saves it;
            // that apply calls this listener again for SCHEDULE_END, which finds the two equal and
            // changes nothing.
            if (RecordingService.SCHEDULE_START > RecordingService.SCHEDULE_END) {
                RecordingService.SCHEDULE_END = RecordingService.SCHEDULE_START;
                SharedPreferences.Editor e = pref.edit();
                e.putLong("SCHEDULE_END", RecordingService.SCHEDULE_END);
                e.apply();
                schedule_end.setDefaultValue(RecordingService.SCHEDULE_END);
                schedule_end.setSummary(schedule_end.getSummary());
            }
        } else if ("SCHEDULE_END".equals(key)) {
            RecordingService.SCHEDULE_END = pref.getLong("SCHEDULE_END", 0);
            // Works like the start case: an earlier end pulls the start down to it and saves the
            // start.
            if (RecordingService.SCHEDULE_END < RecordingService.SCHEDULE_START) {
                RecordingService.SCHEDULE_START = RecordingService.SCHEDULE_END;
                SharedPreferences.Editor e = pref.edit();
                e.putLong("SCHEDULE_START", RecordingService.SCHEDULE_START);
                e.apply();
                // START already equals END at this point, so either value gives the same default.
                schedule_start.setDefaultValue(RecordingService.SCHEDULE_END);
                schedule_start.setSummary(schedule_start.getSummary());
            }
        } else if ("IS_MQTT_WORK".equals(key)) {
            boolean ok = pref.getBoolean("IS_MQTT_WORK", false);
            // Without a running RecordingService only the flag changes; the service connects
            // when it starts. Connect only on an off-to-on change; disconnect whenever it is off.
            if (ok && !RecordingService.IS_MQTT_WORK && RecordingService.Instance != null) {
                RecordingService.Instance.initMQTT();
            } else if (!ok && RecordingService.Instance != null) {
                RecordingService.Instance.disconnectMQTT();
            }
            RecordingService.IS_MQTT_WORK = ok;
        } else if ("MQTT_SERVER".equals(key)) {
            RecordingService.MQTT_SERVER = sharedPreferences.getString(key, "MQTT_SERVER");
        }  else if ("MQTT_SERVER_PORT".equals(key)) {
            RecordingService.MQTT_SERVER_PORT = Integer.parseInt(pref.getString("MQTT_SERVER_PORT", "1883"));
        }  else if ("MQTT_TOPIC".equals(key)) {
            RecordingService.MQTT_TOPIC = sharedPreferences.getString(key, "MQTT_TOPIC");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Opens a camera only to copy its Parameters, then releases it so the camera is not held;
     * returns null, after printing the exception, when no suitable camera opens.
     */
    private Camera.Parameters getCamParam(boolean front) {
        try {
            Camera cam = null;
            if (front) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                int cameraCount = Camera.getNumberOfCameras();
                // Scans cameras by index and uses the first front-facing one that opens; if none
                // opens, cam stays null, getParameters throws, and the outer catch returns null.
                for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
                    Camera.getCameraInfo(camIdx, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        try {
                            cam = Camera.open(camIdx);
                            // Only the first front camera that opens is read, so none is left held.
                            break;
                        } catch (RuntimeException e) {
                            Log.e("Camera", "Camera failed to open: " + e.getLocalizedMessage());
                        }
                    }
                }
                Camera.Parameters cr = cam.getParameters();
                cam.release();
                return cr;
            } else {
                // Camera.open() with no index opens the first back-facing camera, and returns null
                // when the device has none.
                cam = Camera.open();
                if (cam != null) {
                    Camera.Parameters cr = cam.getParameters();
                    cam.release();
                    return cr;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Using the following method to downsize the image
    private Bitmap scaleDownBitmapImage(Bitmap bitmap, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bitmap, newWidth,
                newHeight, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    @Override
    protected void onDestroy() {
        if (mWakeLock != null) {
            mWakeLock.release();
        }

        // Matches the registration in onCreate, so a destroyed activity gets no more preference
        // callbacks.
        pref.unregisterOnSharedPreferenceChangeListener(this);
        Log.v(TAG, "Destroy activity");
        super.onDestroy();

    }

    /**
     * Writes one zip archive to toLocation: a folder is added recursively through zipSubFolder
     * with its filters, and a single file is added under its bare name with no filter; returns
     * false and prints the exception if any step throws.
     */
    public static boolean zipFileAtPath(String sourcePath, String toLocation, String filter) {
        final int BUFFER = 8192;
        File sourceFile = new File(sourcePath);
        try {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(toLocation);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            if (sourceFile.isDirectory()) {
                // Entry names keep the text after the parent path: for the source
                // "/sd/CamMoLapse/day", the parent "/sd/CamMoLapse" has length 14, so the file
                // "/sd/CamMoLapse/day/1.jpg" becomes "/day/1.jpg".
                zipSubFolder(out, sourceFile, sourceFile.getParent().length(), filter);
            } else {
                byte data[] = new byte[BUFFER];
                FileInputStream fi = new FileInputStream(sourcePath);
                origin = new BufferedInputStream(fi, BUFFER);
                ZipEntry entry = new ZipEntry(getLastPathComponent(sourcePath));
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The toast is posted to Instance's UI thread, so callers on any thread can use it; nothing
     * happens when message or Instance is null.
     */
    public static void toastShortColor(String message, int color) {
        if (message != null && Instance != null) {
            Instance.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Toast toast = Toast.makeText(Instance, message, Toast.LENGTH_LONG);
                        // The toast background is tinted with SRC_ATOP; if tinting or showing
                        // throws, the toast is dropped and no error is reported.
                        toast.getView().getBackground().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
                        toast.show();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Adds the matching files under folder to out, recursing into subfolders; it cuts
     * basePathLength characters from each path to form the entry name, and each entry keeps the
     * file's modification time.
     */
    public static void zipSubFolder(ZipOutputStream out, File folder,
                                    int basePathLength, String filter) throws IOException {
        final int BUFFER = 8192;

        File[] fileList = folder.listFiles();
        BufferedInputStream origin = null;
        for (File file : fileList) {
            // Files and subfolders face the same tests: the name must contain filter (a null
            // filter accepts every name), must not start with "i_", and length() must be over 100,
            // so tiny files are left out and a subfolder is entered only if it passes.
            if ((filter == null || file.getName().contains(filter)) && !file.getName().startsWith("i_") && file.length() > 100) {
                if (file.isDirectory()) {
                    zipSubFolder(out, file, basePathLength, filter);
                } else {
                    String unmodifiedFilePath = file.getPath();
                    String relativePath = unmodifiedFilePath.substring(basePathLength);
                    byte data[] = new byte[BUFFER];
                    FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                    origin = new BufferedInputStream(fi, BUFFER);
                    ZipEntry entry = new ZipEntry(relativePath);
                    entry.setTime(file.lastModified());
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                }
            }
        }
    }

    public static String getLastPathComponent(String filePath) {
        // "a/b/c.jpg" gives "c.jpg", "a/" gives "a", and "/" splits into an empty array and gives
        // "".
        String[] segments = filePath.split("/");
        if (segments.length == 0)
            return "";
        return segments[segments.length - 1];
    }

    // True when the entry name contains a ".." segment that could escape the target folder
    private static boolean isUnsafeEntryName(String name) {
        // Splits on both / and \: "a/../b" and "..\\x" are unsafe, while "..a" is not.
        for (String segment : name.split("[/\\\\]")) {
            if ("..".equals(segment))
                return true;
        }
        return false;
    }

    /**
     * Extracts each entry of src under dst by plain string concatenation, so dst must end with a
     * separator; entries with a ".." segment are skipped. The first exception stops extraction and
     * is logged, and any files already written stay in place.
     */
    public static void unzip(String src, String dst) {


        try {
            FileInputStream fin = new FileInputStream(src);
            ZipInputStream zin = new ZipInputStream(fin);
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                Log.v("Decompress", "Unzipping " + ze.getName());

                if (isUnsafeEntryName(ze.getName())) {
                    zin.closeEntry();
                    continue;
                }

                if (ze.isDirectory()) {
                    dirChecker(ze.getName(), dst);
                } else {

                    File targetFile = new File(dst + ze.getName());
                    // A missing parent folder is created; otherwise an existing file at that path
                    // is deleted before the stream below writes it again.
                    if (!targetFile.getParentFile().exists()) {
                        targetFile.getParentFile().mkdirs();
                    } else {
                        if (targetFile.exists())
                            targetFile.delete();
                    }
                    FileOutputStream fout = new FileOutputStream(dst + ze.getName());

                    byte[] buffer = new byte[8192];
                    int len;
                    // zin.read returns -1 at the end of the current entry, not at the end of the
                    // archive.
                    while ((len = zin.read(buffer)) != -1) {
                        fout.write(buffer, 0, len);
                    }
                    fout.close();
                    zin.closeEntry();
                }
            }
            zin.close();
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
        }
    }

    /**
     * Creates dst + dir, with parents, when it is not already a folder; like unzip, it needs dst
     * to end with a separator.
     */
    public static void dirChecker(String dir, String dst) {
        File f = new File(dst + dir);

        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    /**
     * Replaces the log view's text, without appending, with one line stamped through
     * RecordingService.datefn; it is posted to the UI thread so background threads can call it,
     * and it does nothing without Instance or the view.
     */
    public static void log(final String text) {
        if (Instance != null && log != null) {
            Instance.runOnUiThread(new Runnable() {
                public void run() {
                    Calendar c = GregorianCalendar.getInstance();
                    log.setText("\r\n[" + RecordingService.datefn.format(c.getTime()) + "]" + text);
                }
            });
        }
    }

    public static int getBatteryPercentage() {

        if (Instance != null) {
            IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

            // Registering a null receiver returns the last sticky battery broadcast without
            // keeping a registration.
            Intent batteryStatus = Instance.registerReceiver(null, iFilter);

            int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
            int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

            // The level as a share of scale: a level of 45 on a scale of 100 gives 0.45, returned
            // as 45.
            float batteryPct = level / (float) scale;

            return (int) (batteryPct * 100);
        }
        return -1;
    }
}
