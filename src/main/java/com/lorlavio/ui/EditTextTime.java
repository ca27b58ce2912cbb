package com.lorlavio.ui;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

import org.joda.time.LocalTime;

/**
 * Time field picked in a 24-hour TimePickerDialog. The text is the time as "HH:mm", empty for
 * none, so seconds are not kept.
 */
public class EditTextTime extends EditTextWithDialog {

    public EditTextTime(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null when the field is empty.
     */
    public LocalTime getLocalTime() {
        String text = getText().toString();
        // Parses the "HH:mm" written by setLocalTime. Seconds read back as 0, so 14:30:45 returns
        // as 14:30.
        return text.length() == 0 ? null : LocalTime.parse(text);
    }

    public void setLocalTime(LocalTime time) {
        setText(time == null ? "" : time.toString("HH:mm"));
    }

    /**
     * Starts from the field's time, or now when it is empty.
     */
    @Override
    protected void showDialog() {
        LocalTime time = getLocalTime();
        if (time == null) {
            time = LocalTime.now();
        }
        // The final true sets a 24-hour picker. Hours go 0 to 23 with no offset, unlike the date
        // picker's months.
        TimePickerDialog dialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                setLocalTime(new LocalTime(hourOfDay, minute));
            }
        }, time.getHourOfDay(), time.getMinuteOfHour(), true);
        dialog.setTitle(mFieldTitle);
        dialog.show();
    }
}
