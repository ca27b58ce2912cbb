/*
 * Shows a horizontal progress bar from an inflated layout, where the fill section and an indicator
 * spacer are sized by layout weights. Callers set the fill, through setPercent or setFill, and the
 * indicator position, and each change recolours the fill by comparing the two. Every fill change
 * hides the percent label, and the next layout pass decides whether it sits inside the fill or
 * beside it, posting those view changes so they apply after layout finishes.
 */
package com.lorlavio.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlavio.sfa.R;

public class TargetBar extends FrameLayout {

    protected Context context;

    protected LinearLayout fillWrapperLL;
    protected RelativeLayout fillRL;
    protected TextView centerPercentTV;
    protected TextView sidePercentTV;
    protected View indicatorPaddingV;

    /**
     * Weights of the fill section and of the indicator spacer; both start at zero and are compared
     * by updateBarColor.
     */
    protected float fill = 0.0f;
    protected float indicator = 0.0f;
    protected String label = "";

    protected Paint paint;

    public TargetBar(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context = context;

        LayoutInflater.from(context).inflate(R.layout.target_bar, this);

        fillWrapperLL = (LinearLayout) findViewById(R.id.targetBarLLWrapper);
        fillRL = (RelativeLayout) findViewById(R.id.targetBarRLFIll);
        centerPercentTV = (TextView) findViewById(R.id.targetBarTVCenterPercent);
        sidePercentTV = (TextView) findViewById(R.id.targetBarTVSidePercent);
        indicatorPaddingV = (View) findViewById(R.id.targetBarVIndicatorPadding);

        setWillNotDraw(false);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(25);
        paint.setAntiAlias(true);
    }

    /**
     * The fill value becomes the fill section's weight in its LinearLayout parent, so its share of
     * the width follows it relative to the parent's other weights.
     */
    public void setFill(float fill){
        this.fill = fill;
        //hide both labels until the next layout pass picks one
        centerPercentTV.setVisibility(View.GONE);
        sidePercentTV.setVisibility(View.GONE);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) fillRL.getLayoutParams();
        layoutParams.weight = this.fill;
        fillRL.setLayoutParams(layoutParams);
        updateBarColor();
    }

    public void setLabel(String label){
        this.label = label;
        centerPercentTV.setText(label);
        sidePercentTV.setText(this.label);
    }

    public void setPercent(float percent){
        // The label is rounded but only the fill is capped: 1.25 gives the label "125%" and a fill
        // of 1, while values at or below 1 pass through unchanged.
        int percentInt = Math.round(percent * 100);
        float fill;
        if(percent > 1){
            fill = 1f;
        } else {
            fill = percent;
        }
        setLabel(percentInt+"%");
        setFill(fill);
    }

    public void setIndicator(float indicator){
        this.indicator = indicator;
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) indicatorPaddingV.getLayoutParams();
        layoutParams.weight = this.indicator;
        indicatorPaddingV.setLayoutParams(layoutParams);
        updateBarColor();
    }

    protected void updateBarColor(){
        // The fill takes the ok colour when it reaches or passes the indicator, for example fill
        // 0.6 against indicator 0.5, and the warning colour otherwise.
        if (fill >= indicator){
            fillRL.setBackgroundColor(getResources().getColor(R.color.color_target_bar_fill_ok));
        } else {
            fillRL.setBackgroundColor(getResources().getColor(R.color.color_target_bar_fill_warning));
        }
    }

    /**
     * Sets the colour directly; the next setFill or setIndicator call replaces it with the
     * compared result.
     */
    public void setBarColor(boolean colorOk){
        if (colorOk){
            fillRL.setBackgroundColor(getResources().getColor(R.color.color_target_bar_fill_ok));
        } else {
            fillRL.setBackgroundColor(getResources().getColor(R.color.color_target_bar_fill_warning));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int fillWidthPx = fillRL.getWidth();
        int bufferPX = 10;

        // The centre label is shown only if it fits inside the fill with 10px to spare; with an
        // 80px fill and a 75px label, 85 exceeds 80, so the side label is shown.
        if (centerPercentTV.getWidth() + bufferPX <= fillWidthPx){
            post(new Runnable() {
                @Override
                public void run() {
                    centerPercentTV.setVisibility(VISIBLE);
                    sidePercentTV.setVisibility(GONE);
                }
            });
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    centerPercentTV.setVisibility(GONE);
                    sidePercentTV.setVisibility(VISIBLE);
                }
            });
        }
        final RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) sidePercentTV.getLayoutParams();
        // A left margin equal to the fill width places the side label just past the fill's right
        // edge, and updating it only on change avoids posting new layout params on every pass.
        if (fillWidthPx != relativeLayoutParams.leftMargin){
            relativeLayoutParams.leftMargin = fillWidthPx;
            //apply the new margin after the current layout pass
            post(new Runnable() {
                @Override
                public void run() {
                    sidePercentTV.setLayoutParams(relativeLayoutParams);
                }
            });
        }
    }
}
