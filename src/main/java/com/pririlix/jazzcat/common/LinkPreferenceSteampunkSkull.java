/*
 * Preference row that shows a fixed drawable as its background. When tapped, it opens a link
 * through its paired listener, attached in each constructor.
 */
package com.pririlix.jazzcat.common;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.pririlix.jazzcat.biomechanicalbogfree.R;

public class LinkPreferenceSteampunkSkull extends Preference {
  public LinkPreferenceSteampunkSkull(Context context) {
    super(context);

    setupClickListener(context);
  }

  public LinkPreferenceSteampunkSkull(Context context, AttributeSet attrs) {
    super(context, attrs);

    setupClickListener(context);
  }

  public LinkPreferenceSteampunkSkull(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    setupClickListener(context);
  }

  /**
   * Every constructor calls this, so rows inflated from XML and rows created in code both get the
   * listener.
   */
  private void setupClickListener(Context context) {
    this
        .setOnPreferenceClickListener(new SteampunkSkullLinkListener(this, context));
  }

  @Override
  public View getView(View convertView, ViewGroup parent) {
    View view = super.getView(convertView, parent);
    // Applied on each call, so the background is present whether the row view was newly made or
    // passed in for reuse.
    view.setBackgroundResource(R.drawable.steampunk_skull);
    return view;
  }
}
