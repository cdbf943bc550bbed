/*
 * Sets each listed preference the way the dialog or control would, idling the main looper after
 * every setting so the listeners' work runs. The service is started afterwards only if those
 * settings made the app start one, and the loop keeps the main looper idling for the chosen time.
 * It then prints each top-level preference's shown or stored value and lists the working folder
 * with file sizes.
 */
package com.obnevo.lookingapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.SeekBarPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Plays the host: launches LookingFor with the camera stand-in, applies -Dsettings
 * (KEY=value,...) as a user's taps, runs the RecordingService that the app started for -Dseconds
 * and prints the screen and the recording's files. Camera frames come from -Dframes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FolderCamera.class)
public class Start {
    @Test
    public void run() throws Exception {
        // Frames are read from ./frames unless the frames property names another folder.
        FolderCamera.use(new File(System.getProperty("frames", "frames")));
        LookingFor activity = Robolectric.buildActivity(LookingFor.class).setup().get();
        PreferenceScreen screen = activity.getPreferenceScreen();
        // An empty settings property splits into one empty string, which is skipped.
        for (String setting : System.getProperty("settings", "").split(",")) {
            if (setting.isEmpty())
                continue;
            // Each entry needs an '='. Only the first one splits, so a value may itself contain
            // '='.
            String key = setting.split("=", 2)[0], value = setting.split("=", 2)[1];
            Preference preference = activity.findPreference(key);
            // A checkbox is clicked only when its state differs from the wanted value, so a click
            // never flips it back.
            if (preference instanceof CheckBoxPreference) {
                if (((CheckBoxPreference) preference).isChecked() != Boolean.parseBoolean(value))
                    preference.performClick(screen);
            } else if (preference instanceof EditTextPreference) {
                ((EditTextPreference) preference).setText(value);
            } else if (preference instanceof ListPreference) {
                ((ListPreference) preference).setValue(value);
            } else if (preference instanceof SeekBarPreference) {
                ((SeekBarPreference) preference).setProgress(Integer.parseInt(value));
            } else if (preference instanceof TimePreference) {
                // A time is given as H:mm, for example SCHEDULE_START=8:30, and confirmed through
                // the dialog as a user would.
                TimePreference time = (TimePreference) preference;
                time.performClick(screen);
                time.picker.setCurrentHour(Integer.parseInt(value.split(":")[0]));
                time.picker.setCurrentMinute(Integer.parseInt(value.split(":")[1]));
                ((AlertDialog) time.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A service intent exists only when the settings turned recording on.
        android.content.Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started != null)
            Robolectric.buildService(RecordingService.class, started).create().startCommand(0, 1);
        // Ten 100 ms steps per second, so the default of 10 seconds gives 100 steps. Each step
        // runs the work posted to the main thread.
        for (int i = 0; i < 10 * Integer.parseInt(System.getProperty("seconds", "10")); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("== settings");
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            Object value = preference.getSharedPreferences().getAll().get(preference.getKey());
            // A time preference prints its HH:mm summary, and a slider prints its progress rather
            // than the stored raw value.
            System.out.println(preference.getTitle() + ": "
                    + (preference instanceof TimePreference ? preference.getSummary()
                    : preference instanceof SeekBarPreference ? ((SeekBarPreference) preference).getProgress() : value));
        }
        File folder = new File(Environment.getExternalStorageDirectory(), LookingFor.WORKING_PATH);
        System.out.println("== " + folder.getName());
        // The working folder exists because launching the activity creates it, and names are
        // sorted so runs compare line by line.
        try (Stream<Path> files = Files.list(folder.toPath()).sorted()) {
            files.forEach(file -> System.out.println(file.getFileName() + " " + file.toFile().length() + " bytes"));
        }
    }
}
