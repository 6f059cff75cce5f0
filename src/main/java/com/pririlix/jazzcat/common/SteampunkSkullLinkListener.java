/*
 * Click handler for the matching link preference. It reads a link from a string resource, parses
 * it as a URI and starts whichever activity handles a view action for it.
 */
package com.pririlix.jazzcat.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.pririlix.jazzcat.biomechanicalbogfree.R;

final class SteampunkSkullLinkListener implements Preference.OnPreferenceClickListener {
  private final Context context;
  final LinkPreferenceSteampunkSkull preference;

  SteampunkSkullLinkListener(LinkPreferenceSteampunkSkull preference, Context context) {
    this.preference = preference;
    this.context = context;
  }

  public final boolean onPreferenceClick(Preference p) {
    final Intent myIntent = new Intent(Intent.ACTION_VIEW);
    myIntent.setData(Uri.parse(context.getResources().getString(R.string.link_steampunk_skull)));
    context.startActivity(myIntent);
    // Returning true tells the preference framework the click was handled.
    return true;
  }
}
