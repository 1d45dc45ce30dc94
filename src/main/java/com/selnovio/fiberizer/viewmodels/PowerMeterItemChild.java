/*
 * Binds one direction of a power meter result to a list row. The constructor copies the
 * direction's insertion loss, return loss and reference power into observables, shows a
 * placeholder for missing readings and picks a highlight background for new data. The checked
 * state lives in the shared OpmModel.Direction object: the click command copies the bound checkbox
 * value into it and passes that value to the callback.
 */
package com.selnovio.fiberizer.viewmodels;

import android.view.View;

import com.selnovio.fiberizer.R;
import com.selnovio.powermeter.OpmModel;

import gueei.binding.Command;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.StringObservable;

public class PowerMeterItemChild {

  private static final String EMPTY_FIELD = "--.--";

  public final BooleanObservable IsCheckedPowerMeterItem = new BooleanObservable();
  public final StringObservable DirectionPowerMeterItem = new StringObservable();
  public final StringObservable WavelengthPowerMeterItem = new StringObservable();
  public final StringObservable ILPowerMeterItem = new StringObservable();
  public final StringObservable ORLPowerMeterItem = new StringObservable();
  public final StringObservable REFPowerMeterItem = new StringObservable();
  public final BooleanObservable IsEditModeActive = new BooleanObservable();
  public final IntegerObservable BackgroundPowerMeterResult = new IntegerObservable();

  private OnClickChildren onClickChildren;
  private OpmModel.Direction direction;

  /**
   * Runs after the binding has updated IsCheckedPowerMeterItem, so the new checkbox value is
   * written to the direction first and then reported to the callback.
   */
  public Command CheckedChildClick = new Command() {
    public void Invoke(View arg0, Object... args) {
      direction.isDirectionChecked = PowerMeterItemChild.this.IsCheckedPowerMeterItem.get();
      onClickChildren.onClickChildren(direction.isDirectionChecked);
    }
  };


  public PowerMeterItemChild(
          boolean isDirectionChecked,
          boolean onEditMode,
          String name,
          String wavelength,
          OpmModel.Direction direction,
          OnClickChildren onClickChildren) {

    this.direction = direction;
    this.onClickChildren = onClickChildren;

    IsEditModeActive.set(onEditMode);
    // New measurements get a highlight colour resource; other rows use the group colour.
    BackgroundPowerMeterResult.set(direction.isNewPowerMeterData ?
            R.color.color_power_model_new_item : R.color.power_meter_group_color);

    IsCheckedPowerMeterItem.set(isDirectionChecked);
    DirectionPowerMeterItem.set(name);
    WavelengthPowerMeterItem.set(wavelength);

    // The constructor argument overwrites the direction's stored flag, so the model and the
    // checkbox agree from the start.
    direction.isDirectionChecked = isDirectionChecked;

    String il = direction.insertionLossdB;
    String orl = direction.opticalReturnLossPositivedB;
    String ref = direction.referencePowerdBm;

    // Only null readings become "--.--"; an empty string is shown as it is.
    il = il == null ? EMPTY_FIELD : il;
    orl = orl == null ? EMPTY_FIELD : orl;
    ref = ref == null ? EMPTY_FIELD : ref;

    ILPowerMeterItem.set(il);
    ORLPowerMeterItem.set(orl);
    REFPowerMeterItem.set(ref);
  }

  public boolean getDirectionChecked() {
    return direction.isDirectionChecked;
  }

  /**
   * Only the model flag changes here; IsCheckedPowerMeterItem is not updated, so a bound checkbox
   * keeps its previous value.
   */
  public void setDirectionChecked(boolean isDirectionChanged) {
    direction.isDirectionChecked = isDirectionChanged;
  }

  public interface OnClickChildren {
    void onClickChildren(boolean isDirectionChecked);
  }
}
