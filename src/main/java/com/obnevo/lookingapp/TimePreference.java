/*
 * Shows an hour and minute picker and converts between it and the stored long, which the settings
 * screen copies into the schedule fields. The picker is made when the dialog opens, filled from
 * the stored value on bind, and read back only on confirmation.
 */
package com.obnevo.lookingapp;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * Picks a time of day in a dialog and stores it as a long: milliseconds since midnight, 0 by
 * default. The summary shows the stored time as HH:mm.
 */
public class TimePreference extends DialogPreference {
    /**
     * Package-visible so the tests and the Start runner can set the hour and minute before
     * pressing OK.
     */
    TimePicker picker;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());
        picker.setIs24HourView(true);
        return picker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        long time = getPersistedLong(0);
        // For example, 37800000 gives hour 37800000/3600000 = 10 and minute 37800000/60000 % 60 =
        // 630 % 60 = 30.
        picker.setCurrentHour((int) (time / 3600000));
        picker.setCurrentMinute((int) (time / 60000 % 60));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // 10:30 becomes 10*3600000 + 30*60000 = 37800000.
            long time = picker.getCurrentHour() * 3600000L + picker.getCurrentMinute() * 60000L;
            // A change listener can veto the value, and then nothing is stored.
            if (callChangeListener(time)) {
                persistLong(time);
                notifyChanged();
            }
        }
    }

    @Override
    public CharSequence getSummary() {
        long time = getPersistedLong(0);
        return String.format(Locale.US, "%02d:%02d", time / 3600000, time / 60000 % 60);
    }
}
