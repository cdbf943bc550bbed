/*
 * Runs a motion-triggered recorder on one background thread: each round checks the schedule, opens
 * the camera for a single JPEG, reduces it to a grid of grey levels and compares that grid with
 * the previous frame's. Frames that differ enough are written to the working folder under one
 * batch name, announced over MQTT, and, once a batch holds enough frames, turned into an MP4
 * and/or a zip. LookingFor writes the static settings fields from the main thread, and the loop
 * rereads them every round. Only the worker thread touches reference, batch and kept. The main
 * thread connects and disconnects mqtt while the worker publishes through it.
 */
package com.obnevo.lookingapp;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.os.IBinder;

import com.netcompss.ffmpeg4android.Ffmpeg;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Recorder that LookingFor configures through the static fields. While IS_WORK holds it takes a
 * picture every SLEEP_TIME ms inside the schedule, keeps each frame that differs from the one
 * before by more than SENSITIVITY, closes every MIN_ZIP_FRAMES kept frames into a zip and/or an
 * MP4, and tells the MQTT broker of each kept frame.
 */
public class RecordingService extends Service {
    /**
     * SENSITIVITY is compared with the sum of the grid's grey differences. SLEEP_TIME is the pause
     * in ms after every round. A PICTURE_WIDTH of 0 or less leaves the camera's own picture size.
     */
    public static int SENSITIVITY, SLEEP_TIME, MIN_ZIP_FRAMES, RESOLUTION, PICTURE_WIDTH, PICTURE_HEIGHT,
            AUTOFOCUS_DELAY, MQTT_SERVER_PORT;
    /**
     * IS_WORK is read at the top of every loop round, so clearing it ends recording after the
     * current sleep.
     */
    public static boolean DO_ZIP, DO_VIDEO, IS_WORK, CAM_FRONT, IS_MQTT_WORK;
    /**
     * FLASH_OPTION and AUTOFOCUS_OPTION are handed unchanged to Camera.Parameters for each shot.
     */
    public static String FLASH_OPTION, AUTOFOCUS_OPTION, MQTT_SERVER, MQTT_TOPIC;
    /** Times of day in ms since midnight; equal values mean no schedule. */
    public static long SCHEDULE_START, SCHEDULE_END;
    public static Camera.Parameters cpFront, cpMain;
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no service exists.
     */
    public static RecordingService Instance;
    /**
     * Stamps the local time on each MQTT message.
     */
    public static final SimpleDateFormat datefn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /** Grey levels are sampled on a GRID x GRID set of points to compare frames. */
    private static final int GRID = 20;
    /**
     * The one recording loop; onStartCommand makes a new thread only when this one is absent or
     * finished.
     */
    private Thread worker;
    /**
     * Volatile because the main thread writes it in initMQTT and disconnectMQTT while the worker
     * reads it in publish.
     */
    private volatile MqttAsyncClient mqtt;
    /**
     * Grey grid of the last frame taken, whether kept or not; null until the first frame.
     */
    private int[] reference;
    /** Name prefix of the open batch's frames, null when no batch is open. */
    private String batch;
    /**
     * Frames written to the open batch so far; it also numbers the next frame file.
     */
    private int kept;

    @Override
    public void onCreate() {
        super.onCreate();
        Instance = this;
        // MQTT is connected only when the switch is on at creation; afterwards initMQTT and
        // disconnectMQTT are called directly.
        if (IS_MQTT_WORK)
            initMQTT();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands while recording reuse the running loop instead of starting a
        // second one.
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(this::record, "recorder");
            worker.start();
        }
        // START_STICKY lets the system recreate the service after killing it, and the loop
        // restarts if IS_WORK is still set.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        disconnectMQTT();
        Instance = null;
        super.onDestroy();
    }

    public void initMQTT() {
        try {
            mqtt = new MqttAsyncClient("tcp://" + MQTT_SERVER + ":" + MQTT_SERVER_PORT,
                    MqttAsyncClient.generateClientId(), new MemoryPersistence());
            mqtt.connect();
        } catch (MqttException e) {
            LookingFor.log("MQTT: " + e);
        }
    }

    public void disconnectMQTT() {
        try {
            if (mqtt != null)
                mqtt.disconnect();
        } catch (MqttException e) {
            LookingFor.log("MQTT: " + e);
        }
        // Cleared even when disconnect throws, so publish stops using the old client either way.
        mqtt = null;
    }

    private void record() {
        LookingFor.log("Recording started");
        // Every round sleeps SLEEP_TIME, even outside the schedule or after a failed shot, so the
        // camera is never polled in a tight loop.
        while (IS_WORK) {
            try {
                if (inSchedule()) {
                    byte[] jpeg = takePicture();
                    if (jpeg != null)
                        onFrame(jpeg);
                }
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                // Interruption ends the loop, while any other exception is only logged and the
                // next round goes ahead.
                break;
            } catch (Exception e) {
                LookingFor.log("Recording: " + e);
            }
        }
        LookingFor.log("Recording stopped");
        // The service stops itself once the loop ends, so turning IS_WORK off also ends the
        // service.
        stopSelf();
    }

    private static boolean inSchedule() {
        Calendar c = Calendar.getInstance();
        // The current time as ms since midnight, for example 10:30:15.250 gives
        // ((10*60+30)*60+15)*1000+250 = 37815250.
        long time = ((c.get(Calendar.HOUR_OF_DAY) * 60L + c.get(Calendar.MINUTE)) * 60 + c.get(Calendar.SECOND)) * 1000
                + c.get(Calendar.MILLISECOND);
        // Both ends are inclusive. A start after the end matches no time, and LookingFor keeps
        // start no later than end.
        return SCHEDULE_START == SCHEDULE_END || (time >= SCHEDULE_START && time <= SCHEDULE_END);
    }

    private byte[] takePicture() throws InterruptedException {
        Camera camera = null;
        try {
            // The camera is opened for every shot and released in finally, so it is never held
            // during the sleep between rounds.
            camera = Camera.open(cameraId());
            Camera.Parameters p = camera.getParameters();
            if (PICTURE_WIDTH > 0)
                p.setPictureSize(PICTURE_WIDTH, PICTURE_HEIGHT);
            p.setFlashMode(FLASH_OPTION);
            p.setFocusMode(AUTOFOCUS_OPTION);
            camera.setParameters(p);
            // An off-screen SurfaceTexture gives the preview a target, because the camera must be
            // previewing before takePicture.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
            camera.autoFocus((success, cam) -> { });
            // The autofocus result is ignored, and the fixed AUTOFOCUS_DELAY wait is all the time
            // focusing gets.
            Thread.sleep(AUTOFOCUS_DELAY);
            // The one-element array lets the callback, which runs on another thread, hand the JPEG
            // back, and the latch signals that it has arrived.
            byte[][] shot = new byte[1][];
            CountDownLatch done = new CountDownLatch(1);
            camera.takePicture(null, null, (data, cam) -> {
                shot[0] = data;
                done.countDown();
            });
            // After 10 s without the callback, shot[0] is still null and null is returned, so that
            // round keeps nothing.
            done.await(10, TimeUnit.SECONDS);
            return shot[0];
        } catch (IOException | RuntimeException e) {
            // Open, parameter and preview failures are logged and give null. InterruptedException
            // passes through to end the loop.
            LookingFor.log("Camera: " + e);
            return null;
        } finally {
            if (camera != null)
                camera.release();
        }
    }

    private static int cameraId() {
        int facing = CAM_FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Returns the first camera whose facing matches CAM_FRONT, or camera 0 when none does.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing)
                return id;
        }
        return 0;
    }

    /** The first frame is only the reference; later ones are kept when they differ enough. */
    private void onFrame(byte[] jpeg) throws IOException {
        int[] before = reference;
        // The reference is replaced before the comparison, so each frame is compared with the one
        // just before it, not with the last kept frame.
        reference = greyGrid(jpeg);
        if (before == null)
            return;
        int difference = 0;
        // This sums the differences over all 400 points, so uniform grey 100 followed by grey 200
        // gives 400*100 = 40000.
        for (int i = 0; i < before.length; i++)
            difference += Math.abs(before[i] - reference[i]);
        // A difference equal to SENSITIVITY still counts as no motion, and a SENSITIVITY of 0
        // keeps any change at all.
        if (difference <= SENSITIVITY) {
            LookingFor.log("No motion: " + difference);
            return;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), LookingFor.WORKING_PATH);
        // The first kept frame of a batch names it from the current time in ms, and the name is
        // kept until closeBatch.
        if (batch == null)
            batch = "cml" + System.currentTimeMillis();
        // Frames are numbered with five zero-padded digits, such as cmlN_00000.jpg and
        // cmlN_00001.jpg, to match the _%05d input pattern given to ffmpeg.
        File frame = new File(dir, batch + String.format(Locale.US, "_%05d.jpg", kept++));
        FileOutputStream out = new FileOutputStream(frame);
        out.write(jpeg);
        out.close();
        LookingFor.log("Motion " + difference + ": kept " + frame.getName());
        publish();
        // With MIN_ZIP_FRAMES of 1 or less, every kept frame closes its own batch.
        if (kept >= MIN_ZIP_FRAMES)
            closeBatch(dir);
    }

    private static int[] greyGrid(byte[] jpeg) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding at a quarter of each side cuts memory and time, and the grid needs no detail. A
        // 64x48 JPEG decodes to 16x12.
        options.inSampleSize = 4;
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        int[] grey = new int[GRID * GRID];
        for (int i = 0; i < grey.length; i++) {
            // Samples the centre of each of the GRID x GRID cells. For a 16-pixel width, column 0
            // reads x = 1*16/40 = 0 and column 19 reads x = 39*16/40 = 15.
            int color = bitmap.getPixel((2 * (i % GRID) + 1) * bitmap.getWidth() / (2 * GRID),
                    (2 * (i / GRID) + 1) * bitmap.getHeight() / (2 * GRID));
            // Grey is the plain mean of the red, green and blue channels, from 0 to 255.
            grey[i] = (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
        }
        bitmap.recycle();
        return grey;
    }

    /** Makes the MP4 and/or the zip of the open batch; zipped frames are deleted. */
    private void closeBatch(File dir) {
        String base = dir.getPath() + File.separator + batch;
        if (DO_VIDEO) {
            // -y overwrites an existing MP4, and the numbered frames are read at 10 frames per
            // second. The exit code is only logged, so a failed video does not stop the zip.
            int code = Ffmpeg.run("-y", "-framerate", "10", "-i", base + "_%05d.jpg", "-c:v", "mpeg4",
                    "-q:v", String.valueOf(LookingFor.JPEG_QUALITY), base + ".mp4");
            LookingFor.log("MP4 " + batch + ": ffmpeg " + code);
        }
        // Frames are deleted only when the zip reports success, and they stay on disk when DO_ZIP
        // is off. The trailing underscore in the prefix stops cml123 from matching the files of
        // cml1234.
        if (DO_ZIP && LookingFor.zipFileAtPath(dir.getPath(), base + ".zip", batch + "_")) {
            for (File file : dir.listFiles()) {
                if (file.getName().startsWith(batch + "_"))
                    file.delete();
            }
            LookingFor.log("Zipped " + batch);
        }
        // Resetting both makes the next kept frame open a new batch numbered from 00000.
        batch = null;
        kept = 0;
    }

    private void publish() {
        // The field is read once, so a disconnectMQTT on the main thread cannot null it between
        // the check and the publish.
        MqttAsyncClient client = mqtt;
        try {
            // The payload reads like "<yyyy-MM-dd HH:mm:ss> motion, battery 45%"; nothing is sent
            // while the client is missing or not yet connected.
            if (client != null && client.isConnected())
                client.publish(MQTT_TOPIC, new MqttMessage((datefn.format(new Date()) + " motion, battery "
                        + LookingFor.getBatteryPercentage() + "%").getBytes()));
        } catch (MqttException e) {
            LookingFor.log("MQTT: " + e);
        }
    }
}
