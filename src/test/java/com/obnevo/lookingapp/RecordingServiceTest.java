/*
 * Runs the real recording loop against JPEG frames of solid grey made for each test, then checks
 * which frames are kept, zipped, turned into video, held back by the schedule or announced over
 * MQTT. Each test drives the settings as taps and edits, creates the service from the intent the
 * activity started, polls the working folder from the test thread, and turns recording off before
 * it ends. The MQTT test needs a broker on MQTT_PORT, and the video test needs ffprobe on the
 * path.
 */
package com.obnevo.lookingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.SeekBarPreference;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FolderCamera.class)
public class RecordingServiceTest {
    /** The broker that .ci/run starts. */
    private static final int MQTT_PORT = 21883;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LookingFor activity;
    private RecordingService service;

    @Before
    public void reset() {
        RecordingService.cpFront = RecordingService.cpMain = null;
        RecordingService.Instance = null;
    }

    /** Registers the cameras with one solid grey JPEG a frame, then opens the settings. */
    private void launchWithFrames(int... greys) throws Exception {
        File folder = tmp.newFolder("frames");
        for (int i = 0; i < greys.length; i++) {
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            // The grey value is copied into red, green and blue and made opaque, so 100 becomes
            // 0xff646464.
            bitmap.eraseColor(0xff000000 | greys[i] * 0x010101);
            try (FileOutputStream out = new FileOutputStream(new File(folder, i + ".jpg"))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
        }
        FolderCamera.use(folder);
        activity = Robolectric.buildActivity(LookingFor.class).setup().get();
        set("AUTOFOCUS_DELAY", "0");
        ((SeekBarPreference) activity.findPreference("SENSETIVITY")).setProgress(50);
    }

    private void set(String key, String text) {
        ((EditTextPreference) activity.findPreference(key)).setText(text);
    }

    private void tap(String key) {
        ((CheckBoxPreference) activity.findPreference(key)).performClick(activity.getPreferenceScreen());
    }

    /** Turns recording on and creates the service from the intent that the app started. */
    private void startRecording() {
        tap("IS_WORK");
        // create() runs onCreate, which connects MQTT if its switch is on, and startCommand starts
        // the worker thread.
        service = Robolectric.buildService(RecordingService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
    }

    private void stopRecording() throws InterruptedException {
        tap("IS_WORK");
        // Turning recording off lets the loop finish its current sleep and call stopSelf, which is
        // waited for up to 5 s.
        assertTrue("loop ended", waitFor(() -> shadowOf(service).isStoppedBySelf(), 5000));
    }

    private static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // The condition is checked before each 100 ms sleep, so one already true returns at once.
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end)
                return false;
        }
        return true;
    }

    private static File workingDir() {
        return new File(Environment.getExternalStorageDirectory(), LookingFor.WORKING_PATH);
    }

    private static String[] files(String suffix) {
        String[] names = workingDir().list((dir, name) -> name.endsWith(suffix));
        Arrays.sort(names);
        return names;
    }

    @Test
    public void recordingKeepsChangedFramesAndClosesBatchIntoZipAndMp4() throws Exception {
        // The second frame matches the first, the 200 frame differs by 400*100 and is kept as
        // _00000, and the last 100 frame is kept as _00001, which closes the batch of two.
        launchWithFrames(100, 100, 200, 100);
        tap("ZIP");
        tap("MP4");
        set("ZIP_COUNT", "2");
        startRecording();

        // No JPEG may remain, because a successful zip deletes the batch's frames.
        assertTrue(waitFor(() -> files(".zip").length == 1 && files(".jpg").length == 0, 15000));
        stopRecording();
        // Camera 0 still carries what the recorder set: width 320 and flash "off".
        android.hardware.Camera.Parameters used = android.hardware.Camera.open(0).getParameters();
        assertEquals(320, used.getPictureSize().width);
        assertEquals("off", used.getFlashMode());
        String batch = files(".zip")[0].replace(".zip", "");
        try (ZipFile zip = new ZipFile(new File(workingDir(), batch + ".zip"))) {
            assertEquals(2, zip.size());
            assertTrue(zip.getEntry("/CamMoLapse/" + batch + "_00000.jpg") != null);
            byte[] first = zip.getInputStream(zip.getEntry("/CamMoLapse/" + batch + "_00000.jpg")).readAllBytes();
            // The first zipped frame is the grey 200 one, within 3 to allow for JPEG loss.
            assertEquals(200, BitmapFactory.decodeByteArray(first, 0, first.length).getPixel(5, 5) & 0xff, 3);
        }
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries",
                "stream=nb_read_frames", "-of", "csv=p=0", new File(workingDir(), batch + ".mp4").getPath()).start();
        assertEquals("2", new String(probe.getInputStream().readAllBytes()).trim());
    }

    @Test
    public void onlyChangesAboveSensitivityAreKept() throws Exception {
        // 100 to 110 differs by 400*10 = 4000, which is under the threshold, while 110 to 200
        // gives 36000 and is kept. The final 200 repeat gives 0.
        launchWithFrames(100, 100, 110, 200, 200);
        startRecording();
        assertTrue(waitFor(() -> files(".jpg").length == 1, 10000));
        // The extra wait shows that no later frame is kept.
        Thread.sleep(2000);
        stopRecording();
        assertEquals(1, files(".jpg").length);
        Bitmap kept = BitmapFactory.decodeFile(new File(workingDir(), files(".jpg")[0]).getPath());
        assertEquals(200, kept.getPixel(5, 5) & 0xff, 3);
    }

    @Test
    public void noPictureOutsideSchedule() throws Exception {
        launchWithFrames(100, 200, 100, 200);
        // The one-minute window is put eight or more hours away from now: 20:00 before noon, 02:00
        // after.
        long start = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12 ? 20 * 3600000L : 2 * 3600000L;
        // one at a time, as the two dialogs set them
        activity.getPreferenceManager().getSharedPreferences().edit().putLong("SCHEDULE_END", start + 60000).commit();
        // Writing the end first means the start never passes it, so nothing is adjusted.
        activity.getPreferenceManager().getSharedPreferences().edit().putLong("SCHEDULE_START", start).commit();
        startRecording();
        Thread.sleep(3500);
        stopRecording();
        assertEquals(0, files(".jpg").length);
    }

    @Test
    public void keptFrameIsToldOnMqttUntilSwitchedOff() throws Exception {
        MqttClient subscriber = new MqttClient("tcp://127.0.0.1:" + MQTT_PORT, MqttClient.generateClientId(),
                new MemoryPersistence());
        subscriber.connect();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        subscriber.subscribe("cml/test", (topic, message) -> received.add(new String(message.getPayload())));

        // Alternating greys make every frame after the first a kept frame, so messages keep coming
        // while MQTT is on.
        launchWithFrames(100, 200, 100, 200, 100, 200, 100, 200);
        set("MQTT_SERVER", "127.0.0.1");
        set("MQTT_SERVER_PORT", String.valueOf(MQTT_PORT));
        set("MQTT_TOPIC", "cml/test");
        tap("IS_MQTT_WORK");
        startRecording();

        String message = received.poll(10, TimeUnit.SECONDS);
        // The message includes the battery text that publish adds.
        assertTrue(message, message != null && message.contains("battery"));
        tap("IS_MQTT_WORK");
        received.clear();
        // With the switch off, 2.5 s of alternating frames must produce no message.
        Thread.sleep(2500);
        assertEquals(0, received.size());
        stopRecording();
        subscriber.disconnect();
    }
}
