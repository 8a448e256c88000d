/*
 * Binds the views of a SettingsActivity. The constructor looks up each view by id in the given
 * root view and assigns it to the matching field of the activity, and unbind sets all of those
 * fields back to null. The object keeps its target only until unbind, so a second unbind throws
 * IllegalStateException. Fields and ids are paired one to one, so each added view needs a line in
 * both methods.
 */
package com.jaltevik.activities;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;

import com.jaltevik.R;
import butterknife.internal.Utils;

public class SettingsActivity_ViewBinding implements Unbinder {
  /**
   * Held until unbind; null afterwards marks the bindings as cleared.
   */
  public SettingsActivity target;

  public SettingsActivity_ViewBinding(SettingsActivity target, View source) {
    this.target = target;

    // Butter Knife's findRequiredViewAsType raises an error naming the quoted field when the id is
    // not found in source, so every listed view must exist in the layout; it also casts the view
    // to the given class.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.tvUpdateCheckSubtitle = Utils.findRequiredViewAsType(source, R.id.tv_settings_updatecheck_subtitle, "field 'tvUpdateCheckSubtitle'", TextView.class);
    target.tvAppInvertSubtitle = Utils.findRequiredViewAsType(source, R.id.tv_settings_appinvert_subtitle, "field 'tvAppInvertSubtitle'", TextView.class);
    target.tvTabinitSubtitle = Utils.findRequiredViewAsType(source, R.id.tv_settings_tabinit_subtitle, "field 'tvTabinitSubtitle'", TextView.class);
    target.tvLineFilterSubtitle = Utils.findRequiredViewAsType(source, R.id.tv_settings_linefilter_subtitle, "field 'tvLineFilterSubtitle'", TextView.class);
    target.tvUnderscoreSubtitle = Utils.findRequiredViewAsType(source, R.id.tv_settings_underscore_subtitle, "field 'tvUnderscoreSubtitle'", TextView.class);
    target.tvTrasyPoboczne = Utils.findRequiredViewAsType(source, R.id.tv_settings_trasypoboczne_subtitle, "field 'tvTrasyPoboczne'", TextView.class);
    target.tvMinCzasPrzesiadkiSubtitle = Utils.findRequiredViewAsType(source, R.id.tv_settings_minczasprzesiadki_subtitle, "field 'tvMinCzasPrzesiadkiSubtitle'", TextView.class);
    target.tvMaxCzasPrzesiadkiSubtitle = Utils.findRequiredViewAsType(source, R.id.tv_settings_maxczasprzesiadki_subtitle, "field 'tvMaxCzasPrzesiadkiSubtitle'", TextView.class);
    target.tvLimitOdleglosciSubtitle = Utils.findRequiredViewAsType(source, R.id.tv_settings_limitodleglosci_subtitle, "field 'tvLimitOdleglosciSubtitle'", TextView.class);
    target.tvWidgetTransSubtitle = Utils.findRequiredViewAsType(source, R.id.tv_settings_widgettrans_subtitle, "field 'tvWidgetTransSubtitle'", TextView.class);
    target.tvWidgetInvert = Utils.findRequiredViewAsType(source, R.id.tv_settings_widgetinvert_subtitle, "field 'tvWidgetInvert'", TextView.class);
    target.cbOrientationChangeAllowed = Utils.findRequiredViewAsType(source, R.id.cb_settings_orientation_change_allowed,
        "field 'cbOrientationChangeAllowed'", CheckBox.class);
  }

  @Override
  public void unbind() {
    SettingsActivity target = this.target;
    // Checked before clearing, so a repeated unbind fails at once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is dropped before the fields are cleared; the local copy still reaches the
    // activity for the lines below.
    this.target = null;

    target.toolbar = null;
    target.tvUpdateCheckSubtitle = null;
    target.tvAppInvertSubtitle = null;
    target.tvTabinitSubtitle = null;
    target.tvLineFilterSubtitle = null;
    target.tvUnderscoreSubtitle = null;
    target.tvTrasyPoboczne = null;
    target.tvMinCzasPrzesiadkiSubtitle = null;
    target.tvMaxCzasPrzesiadkiSubtitle = null;
    target.tvLimitOdleglosciSubtitle = null;
    target.tvWidgetTransSubtitle = null;
    target.tvWidgetInvert = null;
    target.cbOrientationChangeAllowed = null;
  }
}
