/*
 * Robolectric tests of user actions around the channel list: the star on each row, the favourites
 * mode button, the Settings screen and the M3U file picker. Each test starts PlayerActivity with
 * the served list and acts through real views, clicks and key events. It then checks preferences,
 * drawables, started intents, the list view and backend hit counts.
 */
package com.brivetor.kino.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoritesSettingsPlaylistTest extends HostRunner {

    private static int resId(ImageView view) {
        // Gives the resource id the view's drawable was built from, so star states can be compared
        // as R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private void waitForList(int count) {
        // Waits for an adapter with the expected row count and a loading indicator that is no
        // longer visible, because a reload replaces the adapter later.
        waitFor(() -> PlayerActivity.listView.getAdapter() != null && PlayerActivity.listView.getAdapter().getCount() == count
                && PlayerActivity.progressBarLL.getVisibility() != View.VISIBLE);
    }

    @Test
    public void rowControlAddsAndRemovesFavorite() throws Exception {
        serve();
        startWithList();
        ListAdapter adapter = (ListAdapter) PlayerActivity.listView.getAdapter();
        // A null convert view makes getView inflate a fresh row for the first sorted channel.
        View row = adapter.getView(0, null, PlayerActivity.listView);
        ImageView star = row.findViewById(R.id.row_favorite);
        assertEquals(R.drawable.btn_star_off, resId(star));
        // The click saves the channel to preferences at once, so LoadList sees it with its URL.
        star.performClick();
        ArrayList<ListItems> favorites = LoadSaveFavorite.LoadList(app);
        assertEquals("Кино", favorites.get(0).getName());
        assertEquals("http://localhost:18089/ru/kino.ts", favorites.get(0).getUrl());
        // Passing the same row back exercises recycling; the star is read again from the saved
        // list.
        star = adapter.getView(0, row, PlayerActivity.listView).findViewById(R.id.row_favorite);
        assertEquals(R.drawable.btn_star_on, resId(star));
        star.performClick();
        // A second click removes the channel by name and country, leaving an empty list.
        assertEquals(0, LoadSaveFavorite.LoadList(app).size());
    }

    @Test
    public void starSwitchesFavoritesModeWhereM3uRefreshesRuFavorites() throws Exception {
        serve();
        // Saved favourites: a UA channel with a relative URL and image "0", then an RU channel
        // with an outdated URL, in that order.
        LoadSaveFavorite.SaveList(app, new ArrayList<>(Arrays.asList(
                new ListItems("Перший", "0", "/live/pershyi.ts", "1", "0"),
                new ListItems("Кино", null, "http://localhost:18089/ru/old.ts", "0", "1"))));
        startWithList();
        activity.btn_star.performClick();
        assertTrue(PlayerActivity.MODE_FAVORITE);
        assertEquals(R.drawable.btn_star_on, resId(activity.btn_star));
        // Favourites mode shows only the two saved channels, sorted by name.
        assertEquals("Кино, Перший", names());
        PlayerActivity.loadListTv();
        waitForList(2);
        assertEquals("Кино, Перший", names());
        // After a reload, the RU favourite, still second in the saved order, has the URL of the
        // matching playlist channel, and the list still shows only the two favourites.
        assertEquals("http://localhost:18089/ru/kino.ts", LoadSaveFavorite.LoadList(app).get(1).getUrl());
        activity.btn_star.performClick();
        assertFalse(PlayerActivity.MODE_FAVORITE);
        assertEquals(R.drawable.btn_star_off, resId(activity.btn_star));
        // Leaving the mode brings back all six channels.
        waitForList(6);
    }

    @Test
    public void settingsOpenWithTransitionAndSourceChangeReloadsList() throws Exception {
        serve();
        startWithList();
        activity.btn_settings.performClick();
        // The settings button uses fade_in with hold as its transition.
        assertEquals(R.anim.fade_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.hold, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
        // The D-pad up key opens Settings as well.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Settings is built from the started intent; its content holds one LinearLayout whose
        // checkboxes follow the KEYS order: UA, RU, external player.
        Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        ViewGroup boxes = (ViewGroup) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        CheckBox ua = (CheckBox) boxes.getChildAt(0);
        CheckBox fx = (CheckBox) boxes.getChildAt(2);
        // Defaults: both sources on, external player off.
        assertTrue(ua.isChecked());
        assertTrue(((CheckBox) boxes.getChildAt(1)).isChecked());
        assertFalse(fx.isChecked());
        ua.performClick();
        // Unchecking UA is stored at once and reloads the list with only the two RU channels.
        assertFalse(Global.getPrefs(app).getBoolean(PrefsName.CHANEL_UA, true));
        waitForList(2);
        assertEquals("Кино, Музыка", names());
        fx.performClick();
        assertTrue(Global.getPrefs(app).getBoolean(PrefsName.OPEN_IN_FX_PLAYER, false));
        // The external player checkbox causes no reload: the list was requested twice, once at
        // start and once for the UA change.
        assertEquals(2, backend.hits("/list_channel.php"));
    }

    private static void click(ListView list, String entry) {
        // Clicks the first row whose text equals entry, and fails with that text if there is none.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).equals(entry)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        throw new AssertionError(entry);
    }

    @Test
    public void folderButtonPicksM3uFileWhoseChannelsShow() throws Exception {
        serve();
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        // The playlist covers a tvg-name attribute, an option line and a blank line between an
        // entry and its URL, an entry named only after the comma, and a tvg-name with no closing
        // quote.
        Files.write(new File(music, "tv.m3u").toPath(), ("#EXTM3U\n"
                + "#EXTINF:-1 tvg-name=\"Бета\" tvg-logo=\"http://localhost:18089/logo/kyiv.png\",Beta HD\n"
                + "#EXTVLCOPT:network-caching=1000\n"
                + "http://localhost:18089/live/news.ts\n"
                + "\n"
                + "#EXTINF:-1,Альфа\n"
                + "http://localhost:18089/live/kyiv.ts\n"
                + "#EXTINF:-1 tvg-name=\"Гамма\n"
                + "http://localhost:18089/live/sport.ts\n").getBytes(StandardCharsets.UTF_8));
        // A file that is not a playlist, which the picker must leave out.
        Files.write(new File(music, "notes.txt").toPath(), "x".getBytes());
        startWithList();
        // The menu key is pressed before the folder button, which starts OpenM3U.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.btn_folder.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        OpenM3U picker = Robolectric.buildActivity(OpenM3U.class, intent).setup().get();
        click(picker.listView, "Music/");
        // Inside Music only ".." and tv.m3u are listed, so notes.txt is filtered out.
        assertEquals(Arrays.asList("..", "tv.m3u"), Arrays.asList(picker.listView.getAdapter().getItem(0), picker.listView.getAdapter().getItem(1)));
        assertEquals(2, picker.listView.getAdapter().getCount());
        click(picker.listView, "tv.m3u");
        assertTrue(picker.isFinishing());
        // Names come from tvg-name when present (Бета, not Beta HD), otherwise from the text after
        // the comma; the unclosed quote still gives Гамма, and the rows are sorted.
        assertEquals("Альфа, Бета, Гамма", names());
        // Бета is second after sorting and keeps its logo and the URL on the first non-option line
        // after its entry.
        assertEquals("http://localhost:18089/logo/kyiv.png", PlayerActivity.list.get(1).image);
        assertEquals("http://localhost:18089/live/news.ts", PlayerActivity.list.get(1).getUrl());
        // Picking a file also shows the list panel.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_ll).getVisibility());
        assertEquals(3, PlayerActivity.listView.getAdapter().getCount());
    }

    @Test
    public void unreadablePlaylistLeavesEmptyList() throws Exception {
        serve();
        startWithList();
        // A path that does not exist gives an empty list rather than an exception.
        PlayerActivity.LoadNewPlayList(new File(temp.getRoot(), "missing.m3u").getPath());
        assertEquals(0, PlayerActivity.listView.getAdapter().getCount());
    }
}
