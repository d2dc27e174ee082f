/*
 * Drives the detail screen's navigation drawer for one stored tag, using StoredTag to store the
 * tag, open DetailActivity and run the services it starts. One test presses the drawer items in
 * turn and checks the next activity started after each press, so each assertion consumes the
 * intent of the press just before it. The other flips the do-not-disturb switch, presses the tag's
 * button, and checks that the notification is posted while no MediaPlayer is created, reading the
 * saved choice back through SettingPreference.
 */
package com.galdera.filo.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.Switch;

import com.galdera.filo.R;
import com.galdera.filo.activity.utility.utils.SettingPreference;
import com.galdera.filo.host.PhoneRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 28: the drawer of the detail screen (one tag). */
@RunWith(PhoneRunner.class)
public class MenuDrawerTest {

    @Test
    public void drawerAddsATagAndOpensTutorialSupportAndShop() {
        // store signs in a new user and saves "Keys" as a disconnected FILO-TAG; detail() then
        // opens the screen and runs the services it started.
        StoredTag.store("Keys");
        DetailActivity detail = StoredTag.detail();
        Menu menu = drawer(detail);

        // getNextStartedActivity pops the intent it returns, so later checks see only what the
        // following press started.
        menu.performIdentifierAction(R.id.add_new_filo, 0);
        assertEquals(ChooseFiloOrFiloTag.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.menu_tutorial, 0);
        // The tutorial dialog is looked up by its fragment tag only after the main looper has run,
        // because a fragment transaction is applied on the looper.
        StoredTag.idle();
        assertNotNull(detail.getSupportFragmentManager().findFragmentByTag("Tutorial_dialog"));
        menu.performIdentifierAction(R.id.menu_support, 0);
        assertBrowserOpened(detail, detail.getString(R.string.support_url));

        // The shop link from the remote settings is used only when it is a web address.
        menu.performIdentifierAction(R.id.menu_buy_filo, 0);
        // With no shop link saved, the fallback uri_shop string is opened.
        assertBrowserOpened(detail, detail.getString(R.string.uri_shop));
        // A saved value that is not a web address is ignored, so the fallback is opened again.
        SettingPreference.getInstance().saveBuyNowUrl(detail, "not a link");
        menu.performIdentifierAction(R.id.menu_buy_filo, 0);
        assertBrowserOpened(detail, detail.getString(R.string.uri_shop));
        SettingPreference.getInstance().saveBuyNowUrl(detail, "https://www.example.com/buy");
        menu.performIdentifierAction(R.id.menu_buy_filo, 0);
        assertBrowserOpened(detail, "https://www.example.com/buy");
    }

    @Test
    public void doNotDisturbSwitchKeepsThePhoneRingSilent() {
        StoredTag.store("Keys");
        DetailActivity detail = StoredTag.detail();
        Switch sound = drawer(detail).findItem(R.id.menu_notDisturb).getActionView().findViewById(R.id.switchForActionBar);
        assertTrue(sound.isChecked());

        // The switch starts checked while do-not-disturb is off, so the first click turns
        // do-not-disturb on.
        sound.performClick();
        assertTrue(SettingPreference.getInstance().getNotDisturbPreference(detail));
        List<MediaPlayer> alarms = new ArrayList<>();
        // Every MediaPlayer created from here on is recorded, so an empty list later means no
        // player was made for the alarm.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> alarms.add(player));
        StoredTag.tag.pressButton();
        boolean notified = false;
        for (Notification posted : shadowOf((NotificationManager) detail.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            notified |= ("Keys " + detail.getString(R.string.islookingforyou)).equals(posted.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(notified);
        // No alarm sound plays.
        assertTrue(alarms.isEmpty());

        // A second click turns do-not-disturb off again.
        sound.performClick();
        assertFalse(SettingPreference.getInstance().getNotDisturbPreference(detail));
    }

    private static Menu drawer(DetailActivity detail) {
        // Items are reached through the NavigationView's menu, so they can be triggered without
        // opening the drawer.
        return ((NavigationView) detail.findViewById(R.id.nav_view)).getMenu();
    }

    private static void assertBrowserOpened(Activity activity, String url) {
        // Pops the next started activity and checks it is a VIEW intent on exactly this url; a
        // press that started nothing fails here with a NullPointerException.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
    }
}
