/*
 * Connects a USBPlayActivityFor18 screen's fields to the views in its layout and routes clicks on
 * three image buttons to the activity's single onViewClicked handler. Construction performs all
 * lookups and throws if any required view is absent or mistyped. The three clickable views are
 * kept in fields so their listeners can be removed. unbind reverses the binding by nulling each
 * field and listener, and it may be called only once.
 */
package com.evnotor.camera;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class USBPlayActivityFor18_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a null value here means the bindings are already gone.
   */
  private USBPlayActivityFor18 target;

  /**
   * Recorder button kept for unbind; the two fields below keep the photo and rotate buttons the
   * same way.
   */
  private View view7f090126;

  private View view7f090113;

  private View view7f09012f;

  public USBPlayActivityFor18_ViewBinding(USBPlayActivityFor18 target) {
    // Uses the decor view as the lookup root, which requires setContentView to have run first.
    this(target, target.getWindow().getDecorView());
  }

  public USBPlayActivityFor18_ViewBinding(final USBPlayActivityFor18 target, View source) {
    this.target = target;

    View view;
    target.bgBlack = Utils.findRequiredViewAsType(source, R.id.bgBlackF, "field 'bgBlack'", TextView.class);
    target.recordDot = Utils.findRequiredViewAsType(source, R.id.record_dot, "field 'recordDot'", ImageView.class);
    target.recordTime = Utils.findRequiredViewAsType(source, R.id.record_time, "field 'recordTime'", TextView.class);
    target.imgHasaudio = Utils.findRequiredViewAsType(source, R.id.hasaudio, "field 'imgHasaudio'", ImageView.class);
    target.imgNoaudio = Utils.findRequiredViewAsType(source, R.id.noaudio, "field 'imgNoaudio'", ImageView.class);
    target.record_wrap = Utils.findRequiredViewAsType(source, R.id.record_wrap, "field 'record_wrap'", LinearLayout.class);
    // Found once as a plain View, then cast for the field and reused for the click listener.
    view = Utils.findRequiredView(source, R.id.recorder, "field 'bt_recorder' and method 'onViewClicked'");
    target.bt_recorder = Utils.castView(view, R.id.recorder, "field 'bt_recorder'", ImageButton.class);
    view7f090126 = view;
    // Rapid repeat clicks are dropped by the debouncing listener before onViewClicked sees them.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.photo, "field 'bt_photo' and method 'onViewClicked'");
    target.bt_photo = Utils.castView(view, R.id.photo, "field 'bt_photo'", ImageButton.class);
    view7f090113 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.rotate, "field 'rotate' and method 'onViewClicked'");
    target.rotate = Utils.castView(view, R.id.rotate, "field 'rotate'", ImageButton.class);
    view7f09012f = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.bt_wrap = Utils.findRequiredViewAsType(source, R.id.bt_wrap, "field 'bt_wrap'", RelativeLayout.class);
    target.relativeLayout = Utils.findRequiredViewAsType(source, R.id.relativeLayout, "field 'relativeLayout'", RelativeLayout.class);
    // pb has no type check, unlike the other bound fields.
    target.pb = Utils.findRequiredView(source, R.id.progr, "field 'pb'");
  }

  @Override
  public void unbind() {
    USBPlayActivityFor18 target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulled before the fields are cleared, so any later unbind call throws.
    this.target = null;

    target.bgBlack = null;
    target.recordDot = null;
    target.recordTime = null;
    target.imgHasaudio = null;
    target.imgNoaudio = null;
    target.record_wrap = null;
    target.bt_recorder = null;
    target.bt_photo = null;
    target.rotate = null;
    target.bt_wrap = null;
    target.relativeLayout = null;
    target.pb = null;

    // Removing the listeners breaks their captured reference to the activity.
    view7f090126.setOnClickListener(null);
    view7f090126 = null;
    view7f090113.setOnClickListener(null);
    view7f090113 = null;
    view7f09012f.setOnClickListener(null);
    view7f09012f = null;
  }
}
