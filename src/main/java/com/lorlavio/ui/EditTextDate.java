package com.lorlavio.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;

import org.joda.time.LocalDate;

/**
 * Date field picked in a DatePickerDialog. The text is the date as "yyyy-MM-dd", empty for none.
 */
public class EditTextDate extends EditTextWithDialog {

    public EditTextDate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null when the field is empty.
     */
    public LocalDate getLocalDate() {
        String text = getText().toString();
        // Parses the ISO "yyyy-MM-dd" that setLocalDate writes; other text set directly can make
        // this throw.
        return text.length() == 0 ? null : LocalDate.parse(text);
    }

    public void setLocalDate(LocalDate date) {
        // LocalDate.toString gives "yyyy-MM-dd", the form getLocalDate parses back.
        setText(date == null ? "" : date.toString());
    }

    /**
     * Starts from the field's date, or today when it is empty.
     */
    @Override
    protected void showDialog() {
        LocalDate date = getLocalDate();
        if (date == null) {
            date = LocalDate.now();
        }
        // The initial month is moved the other way: March is 3 in joda and 2 in the picker.
        DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The picker counts months from 0, joda from 1.
                setLocalDate(new LocalDate(year, month + 1, dayOfMonth));
            }
        }, date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
        dialog.setTitle(mFieldTitle);
        dialog.show();
    }
}
