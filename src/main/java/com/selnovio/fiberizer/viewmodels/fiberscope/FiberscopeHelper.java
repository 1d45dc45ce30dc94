/*
 * Draws a pass/fail summary for one fiber inspection result onto a canvas: a total line, then one
 * line each for zones A, B, C and D. All text starts at x = 245. The total line sits at y = 17
 * with an underline at y = 20, and the zone lines follow at 32, 47, 62 and 77. Status words come
 * from the status_scope string array indexed by Conclusion ordinal, so that array's order must
 * match the enum's order.
 */
package com.selnovio.fiberizer.viewmodels.fiberscope;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextPaint;

import androidx.core.content.ContextCompat;

import com.selnovio.fiberanalyser.FiberResult;
import com.selnovio.fiberizer.R;

public class FiberscopeHelper {

    public static void drawDataInImage(Activity activity, Canvas canvas, FiberResult fiberResult) {
        String[] statuses = activity.getResources().getStringArray(R.array.status_scope);

        int redColor = ContextCompat.getColor(activity, R.color.red_scope_text_color);
        int greenColor = ContextCompat.getColor(activity, R.color.green_scope_text_color);
        FiberResult.Conclusion conclusion = fiberResult.conclusion;

        TextPaint paint = new TextPaint();
        // The total line and its underline are green only for PASS; every other conclusion draws
        // them red.
        if (conclusion == FiberResult.Conclusion.PASS) {
            paint.setColor(greenColor);
        } else {
            paint.setColor(redColor);
        }
        // Sizes are raw pixel values passed to TextPaint, not scaled for screen density, to match
        // the fixed drawing coordinates.
        paint.setTextSize(13);
        paint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));

        canvas.drawText(activity.getString(R.string.total) + " : " +
                        statuses[conclusion.ordinal()],
                245f, 17f, paint);
        canvas.drawLine(245f, 20f, 320f, 20f, paint);
        // Zone lines use a separate, smaller paint, so their colour can change per zone without
        // touching the total line.
        TextPaint zonePaint = new TextPaint();
        zonePaint.setTextSize(10);
        zonePaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        String text;
        // On PASS every zone just repeats the overall status in green, without looking at the
        // per-zone counts.
        if (conclusion == FiberResult.Conclusion.PASS) {
            zonePaint.setColor(greenColor);
            canvas.drawText(activity.getResources().getString(R.string.zone_a) + " : " +
                            statuses[conclusion.ordinal()],
                    245f, 32f, zonePaint);
            canvas.drawText(activity.getResources().getString(R.string.zone_b) + " : " +
                            statuses[conclusion.ordinal()],
                    245f, 47f, zonePaint);
            canvas.drawText(activity.getResources().getString(R.string.zone_c) + " : " +
                            statuses[conclusion.ordinal()],
                    245f, 62f, zonePaint);
            canvas.drawText(activity.getResources().getString(R.string.zone_d) + " : " +
                            statuses[conclusion.ordinal()],
                    245f, 77f, zonePaint);
        } else if (conclusion == FiberResult.Conclusion.FAIL) {
            // рисуем FAIL по зонам в цвете (красный или зеленый)
            boolean A_ZONE_FAIL = false;
            // On FAIL each zone is judged on its own, so a failed result can still show some zones
            // as passing. Zone A's limits depend on analysisParam. For example, with 2, three
            // critical scratches and no critical defects give 3 > 4 false, so zone A shows PASS. A
            // value outside 1 to 4 matches no case, leaves the flag false and shows PASS.
            switch (fiberResult.analysisParam){
                case 1:
                    A_ZONE_FAIL = fiberResult.aScratchCriticalCount > 0 ||
                                  fiberResult.aDefectCriticalCount > 0;
                    break;
                case 2:
                    A_ZONE_FAIL = fiberResult.aScratchCriticalCount > 4 ||
                                  fiberResult.aDefectCriticalCount > 0;
                    break;
                case 3:
                    A_ZONE_FAIL = fiberResult.aScratchCriticalCount > 0 ||
                                  fiberResult.aDefectCriticalCount > 0 ||
                                  fiberResult.aScratchSignificantCount > 2 ||
                                  fiberResult.aDefectSignificantCount > 2;
                    break;
                case 4:
                    A_ZONE_FAIL = fiberResult.aScratchCriticalCount > 0 ||
                                  fiberResult.aDefectCriticalCount > 0 ||
                                  fiberResult.aDefectSignificantCount > 4;
            }
            // The colour stays set on zonePaint, so each zone sets it again before drawing.
            if (A_ZONE_FAIL) {
                zonePaint.setColor(redColor);
                text = statuses[FiberResult.Conclusion.FAIL.ordinal()];
            } else {
                zonePaint.setColor(greenColor);
                text = statuses[FiberResult.Conclusion.PASS.ordinal()];
            }
            canvas.drawText(activity.getResources().getString(R.string.zone_a) + " : " +
                            text,
                    245f, 32f, zonePaint);

            boolean B_ZONE_FAIL = false;
            // Zone B has its own limits per analysisParam. Under 1, for example, six significant
            // defects exceed 5 and mark the zone FAIL even with no critical counts.
            switch (fiberResult.analysisParam){
                case 1:
                    B_ZONE_FAIL = fiberResult.bScratchCriticalCount > 0 ||
                                  fiberResult.bDefectCriticalCount > 0 ||
                                  fiberResult.bDefectSignificantCount > 5;
                    break;
                case 2:
                    B_ZONE_FAIL = fiberResult.bDefectSignificantCount > 5 ||
                                  fiberResult.bDefectCriticalCount > 0;
                    break;
                case 3:
                    B_ZONE_FAIL = fiberResult.bScratchCriticalCount > 3 ||
                                  fiberResult.bDefectSignificantCount > 5 ||
                                  fiberResult.bDefectCriticalCount > 0;
                    break;
                case 4:
                    B_ZONE_FAIL = fiberResult.bScratchCriticalCount > 0 ||
                                  fiberResult.bDefectSignificantCount > 5 ||
                                  fiberResult.bDefectCriticalCount > 0;
            }
            if (B_ZONE_FAIL) {
                zonePaint.setColor(redColor);
                text = statuses[FiberResult.Conclusion.FAIL.ordinal()];
            } else {
                zonePaint.setColor(greenColor);
                text = statuses[FiberResult.Conclusion.PASS.ordinal()];
            }
            canvas.drawText(activity.getResources().getString(R.string.zone_b) + " : " +
                            text,
                    245f, 47f, zonePaint);

            // On a failed result zone C is always drawn as PASS in green; no counts are checked
            // for it.
            zonePaint.setColor(greenColor);
            canvas.drawText(activity.getResources().getString(R.string.zone_c) + " : " +
                            statuses[FiberResult.Conclusion.PASS.ordinal()],
                    245f, 62f, zonePaint);

            // Zone D ignores analysisParam and fails only when it has at least one critical
            // defect.
            if (fiberResult.dDefectCriticalCount > 0) {
                zonePaint.setColor(redColor);
                text = statuses[FiberResult.Conclusion.FAIL.ordinal()];
            } else {
                zonePaint.setColor(greenColor);
                text = statuses[FiberResult.Conclusion.PASS.ordinal()];
            }
            canvas.drawText(activity.getResources().getString(R.string.zone_d) + " : " +
                            text,
                    245f, 77f, zonePaint);
        } else {
            // Any conclusion other than PASS or FAIL marks all four zones FAIL in red, using the
            // FAIL status word rather than the conclusion's own.
            zonePaint.setColor(redColor);
            canvas.drawText(activity.getResources().getString(R.string.zone_a) + " : " +
                            statuses[FiberResult.Conclusion.FAIL.ordinal()],
                    245f, 32f, zonePaint);
            canvas.drawText(activity.getResources().getString(R.string.zone_b) + " : " +
                            statuses[FiberResult.Conclusion.FAIL.ordinal()],
                    245f, 47f, zonePaint);
            canvas.drawText(activity.getResources().getString(R.string.zone_c) + " : " +
                            statuses[FiberResult.Conclusion.FAIL.ordinal()],
                    245f, 62f, zonePaint);
            canvas.drawText(activity.getResources().getString(R.string.zone_d) + " : " +
                            statuses[FiberResult.Conclusion.FAIL.ordinal()],
                    245f, 77f, zonePaint);
        }
    }
}
