/*
 * Connects SpanDialog's view fields to the views of an inflated layout and sends clicks on its
 * four radio buttons to the dialog's begin and end click handlers. bind builds an InnerUnbinder,
 * and that constructor does every lookup and listener setup before bind returns. Each lookup is
 * required, so a layout missing any listed id fails during binding rather than leaving a null
 * field. The returned Unbinder reverses the work: it nulls the fields and detaches the listeners,
 * and it can be used only once.
 */
package com.selnovio.gui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.selnovio.fiberizer.R;

public class SpanDialog$$ViewBinder<T extends SpanDialog> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // All binding happens in this constructor, so the target's fields are already populated when
    // the Unbinder is returned.
    return new InnerUnbinder<>(target, finder, source);
  }

  /**
   * Keeps the target and the four clickable views so that unbind can clear their listeners; a null
   * target means the bindings were already cleared.
   */
  protected static class InnerUnbinder<T extends SpanDialog> implements Unbinder {
    protected T target;

    /**
     * The raw view is held here as well as in the target's typed field because unbind nulls the
     * target's field before it detaches the listener.
     */
    private View rbSpanBeginIndexView;

    private View rbSpanBeginDistanceView;

    private View rbSpanEndIndexView;

    private View rbSpanEndDistanceView;

    protected InnerUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      View view;
      // A missing id makes the lookup fail with an error that quotes the description string, which
      // names both the field and the click method that depend on this view.
      view = finder.findRequiredView(source, R.id.rb_span_begin_index, "field 'rbSpanBeginIndex' and method 'rbSpanBeginClick'");
      target.rbSpanBeginIndex = finder.castView(view, R.id.rb_span_begin_index, "field 'rbSpanBeginIndex'");
      rbSpanBeginIndexView = view;
      // The debouncing listener keeps a rapid double tap from running the handler twice; both
      // begin buttons share rbSpanBeginClick, which tells them apart by view id.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.rbSpanBeginClick(clicked);
        }
      });
      target.etSpanBeginIndex = finder.findRequiredViewAsType(source, R.id.et_span_begin_index, "field 'etSpanBeginIndex'", EditText.class);
      view = finder.findRequiredView(source, R.id.rb_span_begin_distance, "field 'rbSpanBeginDistance' and method 'rbSpanBeginClick'");
      target.rbSpanBeginDistance = finder.castView(view, R.id.rb_span_begin_distance, "field 'rbSpanBeginDistance'");
      rbSpanBeginDistanceView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.rbSpanBeginClick(clicked);
        }
      });
      target.etSpanBeginDistance = finder.findRequiredViewAsType(source, R.id.et_span_begin_distance, "field 'etSpanBeginDistance'", EditText.class);
      target.cbSpanBeginIncludeEventLoss = finder.findRequiredViewAsType(source, R.id.cb_span_begin_include_event_loss, "field 'cbSpanBeginIncludeEventLoss'", CheckBox.class);
      // Only the begin edge has compensated-loss views, so the two fields without a Begin in their
      // names still refer to begin-edge layout ids.
      target.cbCompensatedLoss = finder.findRequiredViewAsType(source, R.id.cb_span_begin_compensated_loss, "field 'cbCompensatedLoss'", CheckBox.class);
      target.etCompensatedLoss = finder.findRequiredViewAsType(source, R.id.et_span_begin_compensated_loss, "field 'etCompensatedLoss'", EditText.class);
      view = finder.findRequiredView(source, R.id.rb_span_end_index, "field 'rbSpanEndIndex' and method 'rbSpanEndClick'");
      target.rbSpanEndIndex = finder.castView(view, R.id.rb_span_end_index, "field 'rbSpanEndIndex'");
      rbSpanEndIndexView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.rbSpanEndClick(clicked);
        }
      });
      target.etSpanEndIndex = finder.findRequiredViewAsType(source, R.id.et_span_end_index, "field 'etSpanEndIndex'", EditText.class);
      view = finder.findRequiredView(source, R.id.rb_span_end_distance, "field 'rbSpanEndDistance' and method 'rbSpanEndClick'");
      target.rbSpanEndDistance = finder.castView(view, R.id.rb_span_end_distance, "field 'rbSpanEndDistance'");
      rbSpanEndDistanceView = view;
      // The end buttons work the same way as the begin pair, sharing rbSpanEndClick.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.rbSpanEndClick(clicked);
        }
      });
      target.etSpanEndDistance = finder.findRequiredViewAsType(source, R.id.et_span_end_distance, "field 'etSpanEndDistance'", EditText.class);
      target.cbSpanEndIncludeEventLoss = finder.findRequiredViewAsType(source, R.id.cb_span_end_include_event_loss, "field 'cbSpanEndIncludeEventLoss'", CheckBox.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      // A second call throws instead of doing nothing, because the view fields below are already
      // null by then.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      // Nulling the target's fields stops the dialog from holding the view hierarchy after its
      // view is destroyed.
      target.rbSpanBeginIndex = null;
      target.etSpanBeginIndex = null;
      target.rbSpanBeginDistance = null;
      target.etSpanBeginDistance = null;
      target.cbSpanBeginIncludeEventLoss = null;
      target.cbCompensatedLoss = null;
      target.etCompensatedLoss = null;
      target.rbSpanEndIndex = null;
      target.etSpanEndIndex = null;
      target.rbSpanEndDistance = null;
      target.etSpanEndDistance = null;
      target.cbSpanEndIncludeEventLoss = null;

      // The anonymous listeners reference the target, so they are detached to break the link from
      // the views back to the dialog.
      rbSpanBeginIndexView.setOnClickListener(null);
      rbSpanBeginIndexView = null;
      rbSpanBeginDistanceView.setOnClickListener(null);
      rbSpanBeginDistanceView = null;
      rbSpanEndIndexView.setOnClickListener(null);
      rbSpanEndIndexView = null;
      rbSpanEndDistanceView.setOnClickListener(null);
      rbSpanEndDistanceView = null;

      this.target = null;
    }
  }
}
