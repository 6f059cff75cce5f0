/*
 * Drives the launcher activity and the settings screen under Robolectric and checks the dialog,
 * the intents its buttons start, their request codes, and when the activity finishes. launch runs
 * before each test, creating the activity and taking the dialog it shows during setup. click idles
 * the main looper after each click, so work the click posts, such as starting an activity or
 * finishing, has happened before the assertions.
 */
package com.pririlix.jazzcat.biomechanicalbogfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.LinearLayout;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
  private BiomechanicalBogFree activity;
  private AlertDialog dialog;

  @Before
  public void launch() {
    activity = Robolectric.buildActivity(BiomechanicalBogFree.class).setup().get();
    // The latest dialog is the one shown during setup; the first test checks that it is the only
    // one.
    dialog = (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private void click(int button) {
    dialog.getButton(button).performClick();
    // Without idling, posted work would not have run and started activities or finish would not
    // show yet.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void launchShowsOneDialogAndCancellingItEndsTheActivity() {
    assertEquals(1, ShadowDialog.getShownDialogs().size());
    assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle());
    assertEquals("Settings", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    assertEquals("Continue", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    // Cancelling without pressing a button must finish the activity as well.
    dialog.cancel();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void settingsOpensPreferencesAndComingBackShowsTheDialogAgain() {
    click(AlertDialog.BUTTON_NEGATIVE);
    // The settings button must start Preferences for a result, with request code 2.
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Preferences.class.getName(), started.intent.getComponent().getClassName());
    assertEquals(2, started.requestCode);
    assertFalse(dialog.isShowing());
    // Returning from Preferences, here with RESULT_OK, must bring the dialog back and keep the
    // activity running.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
    assertTrue(dialog.isShowing());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void continueOpensThePickerOnThisWallpaperAndItsResultEndsTheActivity() {
    click(AlertDialog.BUTTON_POSITIVE);
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, started.intent.getAction());
    // The picker must preselect this app's own wallpaper service through the extra.
    ComponentName wallpaper = started.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
    assertEquals(BiomechanicalBogFreeWallpaperService.class.getName(), wallpaper.getClassName());
    assertEquals(1, started.requestCode);
    assertFalse(activity.isFinishing());
    // Even RESULT_CANCELED from the picker must finish the activity.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void continueWithoutAPickerToastsAndEndsTheActivity() {
    // checkActivities(true) makes starting an activity fail when nothing resolves the intent, as
    // with no live wallpaper picker; the launcher must then toast and finish.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    click(AlertDialog.BUTTON_POSITIVE);
    assertEquals(activity.getString(R.string.no_chooser), ShadowToast.getTextOfLatestToast());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void eachLinkRowShowsItsPictureAndOpensItsLink() {
    // A separate Preferences activity; its screen has one row before the link rows, so those start
    // at index 1.
    PreferenceScreen screen = Robolectric.buildActivity(Preferences.class).setup().get().getPreferenceScreen();
    String[] rows = {"BiomechanicalDroid", "BiomechanicalSkull", "MysticalSkull", "SteampunkDroid",
        "SteampunkFearFoundry", "SteampunkSkull", "SteampunkSkullClock", "UndeadPharaoh"};
    int[] pictures = {R.drawable.biomechanical_droid, R.drawable.biomechanical_skull, R.drawable.mystical_skull,
        R.drawable.steampunk_droid, R.drawable.steampunk_fear_foundry, R.drawable.steampunk_skull,
        R.drawable.steampunk_skull_clock, R.drawable.undead_pharaoh};
    int[] links = {R.string.link_biomechanical_droid, R.string.link_biomechanical_skull, R.string.link_mystical_skull,
        R.string.link_steampunk_droid, R.string.link_steampunk_fear_foundry, R.string.link_steampunk_skull,
        R.string.link_steampunk_skull_clock, R.string.link_undead_pharaoh};
    // The leading row plus the eight link rows, in the listed order.
    assertEquals(1 + rows.length, screen.getPreferenceCount());
    for (int i = 0; i < rows.length; i++) {
      Preference row = screen.getPreference(1 + i);
      // Each link row is its own class whose name ends in the row name.
      assertEquals("com.pririlix.jazzcat.common.LinkPreference" + rows[i], row.getClass().getName());
      // getView with a throwaway parent builds the row's view, whose background must come from
      // that row's drawable.
      Drawable background = row.getView(null, new LinearLayout(activity)).getBackground();
      assertNotNull(background);
      assertEquals(pictures[i], shadowOf(background).getCreatedFromResId());
      // The listener must claim the click by returning true and start a VIEW intent for the row's
      // link string.
      assertTrue(row.getOnPreferenceClickListener().onPreferenceClick(row));
      // Started activities queue on the application and are taken in order, so each row's intent
      // is read before the next row clicks.
      Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, opened.getAction());
      assertEquals(Uri.parse(activity.getString(links[i])), opened.getData());
    }
  }
}
