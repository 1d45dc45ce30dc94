/*
 * Compound view that shows input power on a fixed scale from -70 to 0, with a green-then-red
 * segmented bar and labels for the minimum, the maximum and the -40 limit. init inflates the
 * layout and sets up the segments. setInputPowerChecked moves the bar and reports whether a value
 * lies in the good range.
 */
package com.selnovio.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnovio.fiberizer.R;

import java.util.ArrayList;
import java.util.List;

public class InputPowerView  extends RelativeLayout {

    /**
     * Scale bounds and good-range limit. The 70 used in setInputPowerChecked and init is the span
     * from minInputPower to maxInputPower.
     */
    private final int minInputPower = -70;
    private final int maxInputPower = 0;
    private final int maxGoodInputPower = -40;
    private InputPowerSeekBar inputPowerSeekBar;

    private TextView tvMin;
    private TextView tvMax;
    private TextView tvMaxGood;

    /**
     * Values at or above 0 pin the bar at 100, and values at or below -70 pin it at 0. Between
     * them, progress is the value's offset from -70 as a percentage of 70, truncated. Returns true
     * for any value at or below -40, including those below -70.
     */
    public boolean setInputPowerChecked(double newProgress) {
        if (newProgress >= maxInputPower) {
            inputPowerSeekBar.setProgress(100);
        }
        if (newProgress <= minInputPower) {
            inputPowerSeekBar.setProgress(0);
        }
        if (newProgress < maxInputPower && newProgress > minInputPower) {
            //100 is 70. and from 0-70 if newProgress = -70 then inputPower value 0
            double progrVal = (newProgress - minInputPower) / 70;
            // For example, -40 gives 30 / 70 = 0.4286, then 42.86, set as 42, which lands on the
            // green/red border drawn by the segments.
            progrVal = progrVal * 100;
            inputPowerSeekBar.setProgress((int) progrVal);
        }
        if (newProgress <= maxGoodInputPower) {
            return true;
        }
        else {
            return false;
        }
    }

    public InputPowerView(Context context) {
        super(context);
        init();
    }

    public InputPowerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InputPowerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.inputpower_view, this);
        tvMin = findViewById(R.id.tv_inputpower_min);
        tvMax = findViewById(R.id.tv_inputpower_max);
        tvMaxGood = findViewById(R.id.tv_inputpower_max_good);
        tvMin.setText(String.valueOf(minInputPower));
        tvMax.setText(String.valueOf(maxInputPower));
        tvMaxGood.setText(String.valueOf(maxGoodInputPower));

        inputPowerSeekBar = findViewById(R.id.seek_bar_inputpower);

        List<InputPowerSeekBar.ProgressItem> mProgressItemList = new ArrayList<>();
        InputPowerSeekBar.ProgressItem progressItem;
        //good
        progressItem = new InputPowerSeekBar.ProgressItem();
        // 30 of 70 units (-70 to -40) is 42.86 percent, matching the good range.
        progressItem.progressItemPercentage = (float)30/70 * 100;
        progressItem.color = R.color.button_green;
        mProgressItemList.add(progressItem);
        //bad
        progressItem = new InputPowerSeekBar.ProgressItem();
        // The remaining 40 units (-40 to 0) are 57.14 percent, so the two shares add up to 100.
        progressItem.progressItemPercentage = (float)40/70 * 100;
        progressItem.color = R.color.button_red;
        mProgressItemList.add(progressItem);

        inputPowerSeekBar.initData(mProgressItemList);
        // Redraws so the segments appear with the new list.
        inputPowerSeekBar.invalidate();
    }
}
