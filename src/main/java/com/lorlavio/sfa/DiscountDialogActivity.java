/*
 * Dialog-style screen for choosing a discount percent. It reads a Rabat and a starting percent
 * from the intent, then shows an AlertDialog holding a NumberPicker and a SeekBar that mirror each
 * other through the shared percent field. The range runs from 0 to the Rabat's percent. OK returns
 * the chosen percent as a result extra, and cancelling just finishes.
 */
package com.lorlavio.sfa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.lorlavio.sfa.datadefs.Rabat;
import com.lorrorio.ui.NumberPicker;
import com.lorrorio.ui.OnNumberChangeListener;

public class DiscountDialogActivity extends CompanionActivity {

    public static String EXTRA_DISCOUNT = "discount";
    public static String EXTRA_PERCENT = "percent";

    protected Rabat discount;
    protected int min;
    protected int max;
    protected int percent;
    protected NumberPicker numberPicker;
    protected SeekBar seekBar;

    @Override
    public int getContentView() {
        // Returns -1, the same value CompanionFragmentActivity uses as EMPTY_LAYOUT; the dialog
        // view is inflated by hand in onCreate instead.
        return -1;
    }

    protected View.OnClickListener numberPickerClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

        }
    };

    protected OnNumberChangeListener numberPickerChange = new OnNumberChangeListener() {

        @Override
        public void onNumberChanged(View view, int oldValue, int newValue) {
            // The picker holds the absolute percent, and setValueSeekBar turns it into an offset
            // from min before moving the bar.
            percent = numberPicker.getValue();
            setValueSeekBar(percent);
        }
    };

    protected SeekBar.OnSeekBarChangeListener seekBarChange = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Seek bar progress is an offset from min. With min 0, progress 15 gives 15 percent;
            // with min 5, it would give 20.
            percent = min + progress;
            setValueNumberPicker(percent);
        }
    };


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        discount = (Rabat) getIntent().getSerializableExtra(EXTRA_DISCOUNT);
        percent = getIntent().getIntExtra(EXTRA_PERCENT, 0);

        Rect r = new Rect();

        // The visible frame width sizes the dialog content to 90 percent of the screen, for
        // example 1080 pixels wide gives a minimum width of 972.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.activity_discount_dialog,
                (ViewGroup) findViewById(R.id.discountDialogLayout));

        view.setMinimumWidth((int) (r.width() * 0.9f));

        numberPicker = (NumberPicker) view.findViewById(R.id.numberPicker);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);

        // setRange must run first because setValueSeekBar subtracts min. The listeners are
        // attached only after the starting values are set, so this initial setup does not go
        // through the change handlers. With a Rabat of 20 percent, the picker spans 0 to 20 and
        // the seek bar max is 20.
        setRange(0, (int) discount.percent);
        setValueNumberPicker(percent);
        setValueSeekBar(percent);

        numberPicker.setTag(0);
        numberPicker.setOnClickListener(numberPickerClick);
        numberPicker.setOnNumberChangeListener(numberPickerChange);

        seekBar.setOnSeekBarChangeListener(seekBarChange);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setView(view)
                .setTitle(
                        String.format(
                                getResources().getString(R.string.discount_dialog_title),
                                max))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent();
                        // The percent last set by either control is returned under EXTRA_PERCENT
                        // with RESULT_OK.
                        intent.putExtra(EXTRA_PERCENT, percent);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });
        builder.create().show();
    }

    protected void setRange(int min, int max) {
        this.min = min;
        this.max = max;
        numberPicker.setMinimum(min);
        numberPicker.setMaximum(max);
        // SeekBar progress always starts at zero, so its max is the width of the range, not its
        // upper bound.
        seekBar.setMax(max - min);
    }

    protected void setValueNumberPicker(int value) {
        numberPicker.setValue(value);
    }

    protected void setValueSeekBar(int value) {
        seekBar.setProgress(value - min);
    }
}
