/*
 * Wires the views of ReportSavedDialog's inflated layout into its package-private fields, and
 * clears them again. bind builds an InnerUnbinder, whose constructor looks up each of the ten
 * views by resource id and expected type. The returned Unbinder's unbind sets every field back to
 * null and drops its own target reference, so it can run only once.
 */
package com.selnovio.gui;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.selnovio.fiberizer.R;

public class ReportSavedDialog$$ViewBinder<T extends ReportSavedDialog> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends ReportSavedDialog> implements Unbinder {
    protected T target;

    protected InnerUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      // findRequiredViewAsType fails if the id is missing from source or belongs to another view
      // type; the quoted text names the field in that failure message.
      target.tvChooseFolder = finder.findRequiredViewAsType(source, R.id.report_saved_dialog_tv_choose_folder, "field 'tvChooseFolder'", TextView.class);
      target.etName = finder.findRequiredViewAsType(source, R.id.report_saved_dialog_et_name, "field 'etName'", EditText.class);
      target.tvFullName = finder.findRequiredViewAsType(source, R.id.report_saved_dialog_tv_full_name, "field 'tvFullName'", TextView.class);
      target.tvAddPhoto = finder.findRequiredViewAsType(source, R.id.report_saved_dialog_tv_add_photo, "field 'tvAddPhoto'", TextView.class);
      target.btnCamera = finder.findRequiredViewAsType(source, R.id.report_saved_dialog_btn_camera, "field 'btnCamera'", Button.class);
      target.btnGallery = finder.findRequiredViewAsType(source, R.id.report_saved_dialog_btn_gallery, "field 'btnGallery'", Button.class);
      target.rlImageContainer = finder.findRequiredViewAsType(source, R.id.report_saved_dialog_rl_image_container, "field 'rlImageContainer'", RelativeLayout.class);
      target.ivImage = finder.findRequiredViewAsType(source, R.id.report_saved_dialog_iv_image, "field 'ivImage'", ImageView.class);
      target.ivDelete = finder.findRequiredViewAsType(source, R.id.report_saved_dialog_iv_delete, "field 'ivDelete'", ImageView.class);
      target.rlProgress = finder.findRequiredViewAsType(source, R.id.report_saved_dialog_rl_progress, "field 'rlProgress'", RelativeLayout.class);
    }

    @Override public void unbind() {
      T target = this.target;
      // A null target means unbind already ran, so a second call throws instead of silently doing
      // nothing.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.tvChooseFolder = null;
      target.etName = null;
      target.tvFullName = null;
      target.tvAddPhoto = null;
      target.btnCamera = null;
      target.btnGallery = null;
      target.rlImageContainer = null;
      target.ivImage = null;
      target.ivDelete = null;
      target.rlProgress = null;

      // Clearing target is what the check above relies on to detect a repeated unbind.
      this.target = null;
    }
  }
}
