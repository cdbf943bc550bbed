/*
 * Launches the settings activity under Robolectric and checks how each preference reaches the
 * static RecordingService fields and the service start. Camera lists come from FolderCamera and
 * ShadowCamera. Other cases check the zip, unzip, picture-saving and battery helpers on
 * LookingFor. Each test clears the static camera caches first, because they outlive a single test.
 */
package com.obnevo.lookingapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.SeekBarPreference;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FolderCamera.class)
public class LookingForTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void registerCameras() {
        FolderCamera.use(tmp.getRoot());
        RecordingService.cpFront = RecordingService.cpMain = null;
        RecordingService.Instance = null;
    }

    private LookingFor launch() {
        // setup() drives the activity through create, start and resume, so the preferences are
        // loaded and copied into the static fields.
        return Robolectric.buildActivity(LookingFor.class).setup().get();
    }

    private static CharSequence[] texts(String... values) {
        // Varargs give a CharSequence[] that can be compared directly with the entries of a
        // ListPreference.
        return values;
    }

    @Test
    public void opensWithEveryPreferenceAndCopiesStoredValues() {
        // Stored as text, as an EditTextPreference would store it, to check that launch parses
        // stored values instead of taking defaults.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("AUTOFOCUS_DELAY", "750").apply();
        LookingFor activity = launch();

        // Keys are spelled exactly as the preference XML spells them, including SENSETIVITY.
        for (String key : new String[]{"SENSETIVITY", "SLEEP_TIME", "ZIP", "MP4", "IS_WORK", "IS_MQTT_WORK",
                "ZIP_COUNT", "JPEG_QUALITY", "AUTOFOCUS_DELAY", "MQTT_SERVER", "MQTT_SERVER_PORT", "MQTT_TOPIC",
                "RESOLUTION", "FLASH_OPTION", "AUTOFOCUS_OPTION", "CAM_FRONT", "SCHEDULE_START", "SCHEDULE_END"})
            assertNotNull(key, activity.findPreference(key));
        assertArrayEquals(texts("auto", "on", "off"), ((ListPreference) activity.findPreference("FLASH_OPTION")).getEntries());
        assertArrayEquals(texts("auto"), ((ListPreference) activity.findPreference("AUTOFOCUS_OPTION")).getEntryValues());
        assertArrayEquals(texts("320x240", "640x480", "800x600"), ((ListPreference) activity.findPreference("RESOLUTION")).getEntries());
        // The default topic ends with the device model, so each device publishes on its own topic.
        assertEquals("/security/motion/camera/" + Build.MODEL, ((EditTextPreference) activity.findPreference("MQTT_TOPIC")).getText());

        assertEquals(750, RecordingService.AUTOFOCUS_DELAY);
        // The defaults are MQTT port 1883, JPEG quality 8 and a picture width of 320, the first
        // resolution entry.
        assertEquals(1883, RecordingService.MQTT_SERVER_PORT);
        assertEquals(8, LookingFor.JPEG_QUALITY);
        assertEquals(320, RecordingService.PICTURE_WIDTH);
        // Launch also creates the CamMoLapse working folder.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "CamMoLapse").isDirectory());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));
    }

    @Test
    public void slidersConvertAsTheCodeSays() {
        LookingFor activity = launch();
        ((SeekBarPreference) activity.findPreference("SENSETIVITY")).setProgress(100);
        assertEquals(0, RecordingService.SENSITIVITY);
        ((SeekBarPreference) activity.findPreference("SENSETIVITY")).setProgress(50);
        // Mid-range progress 50 is raised to the power 2.3, which gives about 8000, while full
        // progress 100 gives 0.
        assertEquals((int) Math.pow(50, 2.3f), RecordingService.SENSITIVITY);
        ((SeekBarPreference) activity.findPreference("SLEEP_TIME")).setProgress(1);
        // Progress 1 gives 1000 ms and progress 9 gives 10000 ms.
        assertEquals(1000, RecordingService.SLEEP_TIME);
        ((SeekBarPreference) activity.findPreference("SLEEP_TIME")).setProgress(9);
        assertEquals(10000, RecordingService.SLEEP_TIME);
    }

    @Test
    public void resolutionSetsSizeAndCameraSwitchRefillsSizes() {
        // Camera 1's parameters are edited before launch, and the test relies on them persisting
        // after release so the activity reads these sizes.
        android.hardware.Camera front = android.hardware.Camera.open(1);
        front.getParameters().set("picture-size-values", "1024x768,2048x1536");
        front.release();
        LookingFor activity = launch();
        ListPreference resolution = (ListPreference) activity.findPreference("RESOLUTION");

        // Value "2" picks the third entry, 800x600.
        resolution.setValue("2");
        assertEquals(800, RecordingService.PICTURE_WIDTH);
        assertEquals(600, RecordingService.PICTURE_HEIGHT);

        ((ListPreference) activity.findPreference("CAM_FRONT")).setValue("1");
        assertTrue(RecordingService.CAM_FRONT);
        assertEquals(0, RecordingService.RESOLUTION);
        assertEquals(1024, RecordingService.PICTURE_WIDTH);
        assertArrayEquals(texts("1024x768", "2048x1536"), resolution.getEntries());
    }

    @Test
    public void frontCameraWithoutFlashOrMissingLeavesItsListsEmpty() {
        android.hardware.Camera front = android.hardware.Camera.open(1);
        // A camera that lists no flash modes gives an empty flash list, while its focus list still
        // holds "auto".
        front.getParameters().remove("flash-mode-values");
        front.release();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("CAM_FRONT", "1").apply();
        LookingFor activity = launch();
        assertEquals(0, ((ListPreference) activity.findPreference("FLASH_OPTION")).getEntries().length);
        assertArrayEquals(texts("auto"), ((ListPreference) activity.findPreference("AUTOFOCUS_OPTION")).getEntries());

        ShadowCamera.clearCameraInfo();
        // Only one camera is left, registered with a default CameraInfo, so no front camera is
        // found. The stored CAM_FRONT "1" then gives an empty resolution list, and switching back
        // to the main camera gives its three sizes.
        ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
        RecordingService.cpFront = RecordingService.cpMain = null;
        activity = launch();
        ListPreference resolution = (ListPreference) activity.findPreference("RESOLUTION");
        assertEquals(0, resolution.getEntries().length);
        ((ListPreference) activity.findPreference("CAM_FRONT")).setValue("0");
        assertEquals(3, resolution.getEntries().length);
    }

    private static void pickTime(LookingFor activity, String key, int hour, int minute) {
        TimePreference time = (TimePreference) activity.findPreference(key);
        // Opening the dialog builds the picker, which is then set directly before OK is pressed.
        time.performClick(activity.getPreferenceScreen());
        time.picker.setCurrentHour(hour);
        time.picker.setCurrentMinute(minute);
        ((AlertDialog) time.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the OK click posts, so the stored value and the
        // summary are up to date before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduleKeepsStartNotAfterEnd() {
        LookingFor activity = launch();
        pickTime(activity, "SCHEDULE_END", 10, 30);
        assertEquals(37800000L, RecordingService.SCHEDULE_END);
        assertEquals("10:30", activity.findPreference("SCHEDULE_END").getSummary());

        // A start of 11:00 after the end of 10:30 pulls the end up to 39600000, and a later end of
        // 9:15 pulls the start down to 33300000.
        pickTime(activity, "SCHEDULE_START", 11, 0);
        assertEquals(39600000L, RecordingService.SCHEDULE_START);
        assertEquals(39600000L, RecordingService.SCHEDULE_END);
        assertEquals("11:00", activity.findPreference("SCHEDULE_END").getSummary());

        pickTime(activity, "SCHEDULE_END", 9, 15);
        assertEquals(33300000L, RecordingService.SCHEDULE_START);
        assertEquals("09:15", activity.findPreference("SCHEDULE_START").getSummary());
    }

    @Test
    public void recordingSwitchStartsServiceAndMqttSwitchNeedsNoService() {
        LookingFor activity = launch();
        CheckBoxPreference work = (CheckBoxPreference) activity.findPreference("IS_WORK");
        // Turning recording on sets IS_WORK and starts the service, while turning it off starts
        // nothing.
        work.performClick(activity.getPreferenceScreen());
        assertTrue(RecordingService.IS_WORK);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RecordingService.class.getName(), started.getComponent().getClassName());

        work.performClick(activity.getPreferenceScreen());
        assertFalse(RecordingService.IS_WORK);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        CheckBoxPreference mqtt = (CheckBoxPreference) activity.findPreference("IS_MQTT_WORK");
        // The MQTT switch only flips its flag, and no service start is expected.
        mqtt.performClick(activity.getPreferenceScreen());
        assertTrue(RecordingService.IS_MQTT_WORK);
        mqtt.performClick(activity.getPreferenceScreen());
        assertFalse(RecordingService.IS_MQTT_WORK);

        // With recording left on, a fresh launch starts the service again. The start from the
        // click is consumed first so the assert sees only the launch's.
        work.performClick(activity.getPreferenceScreen());
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        launch();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void creatorResultAsksForPicture() {
        LookingFor activity = launch();
        // Discards the activity started for the permission request, so the next assert sees only
        // what the creator result starts.
        shadowOf(activity).getNextStartedActivityForResult(); // the permission request
        // A cancelled creator result starts nothing, while RESULT_OK starts an image capture with
        // REQUEST_CODE_CAPTURE_IMAGE.
        activity.onActivityResult(DriveUpload.REQUEST_CODE_CREATOR, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        activity.onActivityResult(DriveUpload.REQUEST_CODE_CREATOR, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, next.intent.getAction());
        assertEquals(DriveUpload.REQUEST_CODE_CAPTURE_IMAGE, next.requestCode);
    }

    @Test
    public void pictureCallbackSavesNumberedJpeg() {
        LookingFor activity = launch();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The counter names the file, so the picture goes to picFolder/3.jpg and the counter then
        // moves to 4.
        LookingFor.count = 3;
        activity.pictureCallback.onPictureTaken(jpeg.toByteArray(), null);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "picFolder/3.jpg");
        assertEquals(40, BitmapFactory.decodeFile(saved.getPath()).getWidth());
        assertEquals(4, LookingFor.count);
    }

    @Test
    public void zipAndUnzipKeepFilteredFilesAndSkipClimbingEntries() throws Exception {
        File folder = tmp.newFolder("CamMoLapse");
        // Only names starting with b1_ match, so i_b1_2.jpg and b2_0.jpg are left out. The
        // 100-byte b1_tiny.jpg matches the prefix yet is expected to be absent after the round
        // trip.
        for (String name : new String[]{"b1_0.jpg", "b1_1.jpg", "b2_0.jpg", "i_b1_2.jpg"})
            Files.write(new File(folder, name).toPath(), new byte[200]);
        Files.write(new File(folder, "b1_tiny.jpg").toPath(), new byte[100]);
        String zip = tmp.getRoot() + "/b1.zip";
        assertTrue(LookingFor.zipFileAtPath(folder.getPath(), zip, "b1_"));
        // A target inside a folder that does not exist makes zipping report false.
        assertFalse(LookingFor.zipFileAtPath(folder.getPath(), tmp.getRoot() + "/missing/b1.zip", null));

        String out = tmp.newFolder("out").getPath() + "/";
        LookingFor.unzip(zip, out);
        // Entries carry the folder name, so unzipping puts the frames under CamMoLapse in the
        // target.
        assertEquals(Arrays.asList("b1_0.jpg", "b1_1.jpg"), sorted(new File(out, "CamMoLapse").list()));

        String evil = tmp.getRoot() + "/evil.zip";
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(evil))) {
            // The first two names climb out of the target with forward or back slashes; only
            // ok/fine.txt may be written.
            for (String name : new String[]{"../up.txt", "a\\..\\..\\up2.txt", "ok/fine.txt"}) {
                zos.putNextEntry(new ZipEntry(name));
                zos.write(1);
            }
        }
        LookingFor.unzip(evil, out);
        assertTrue(new File(out, "ok/fine.txt").exists());
        assertFalse(new File(tmp.getRoot(), "up.txt").exists());
        // Nothing beyond the two expected folders appears in the target.
        assertEquals(Arrays.asList("CamMoLapse", "ok"), sorted(new File(out).list()));

        // A trailing slash is ignored, and "/" alone gives the empty string.
        assertEquals("b", LookingFor.getLastPathComponent("a/b/"));
        assertEquals("", LookingFor.getLastPathComponent("/"));
    }

    private static java.util.List<String> sorted(String[] names) {
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    @Test
    public void batteryPercentageFromStickyBroadcast() {
        LookingFor activity = launch();
        // A sticky battery broadcast with level 45 out of 100 gives 45%.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertEquals(45, LookingFor.getBatteryPercentage());
    }
}
