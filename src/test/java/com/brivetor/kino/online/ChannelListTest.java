/*
 * Robolectric tests of how PlayerActivity loads the channel list from the backend served by
 * HostRunner. They cover the normal start and the server settings it stores, the RU-only path, a
 * reply that is not JSON, a missing network, and a newer version offered by the server. Some tests
 * give serve() a file name and a body to change what the backend returns, or set preferences
 * before start. They then check the list view, the preferences, toasts, dialogs and how often each
 * backend path was requested.
 */
package com.brivetor.kino.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChannelListTest extends HostRunner {

    @Test
    public void startShowsSortedChannelsOfServerAndM3uSource() throws Exception {
        serve();
        // Stored last channel 2 is expected to become the selected row after sorting.
        Global.getPrefs(app).edit().putInt(PrefsName.LAST_CHANEL, 2).commit();
        startWithList();
        // The six rows combine the server list and the M3U source, sorted by name.
        assertEquals("Кино, Київ ТВ, Музыка, Новини 24, Перший, Спорт", names());
        assertEquals(6, PlayerActivity.listView.getAdapter().getCount());
        assertEquals(2, PlayerActivity.listView.getSelectedItemPosition());
        SharedPreferences prefs = Global.getPrefs(app);
        // Fields of the server entry are stored: the UA host with its port, the RU host as given
        // even when it is "0", the RU playlist URL and the version.
        assertEquals("http://localhost:18089", prefs.getString(PrefsName.HOST_UA, null));
        assertEquals("http://0:1234", prefs.getString(PrefsName.HOST_RU, null));
        assertEquals("http://localhost:18089/ru.m3u", prefs.getString(PrefsName.BASE_URL_RU, null));
        assertEquals("5", prefs.getString(PrefsName.VERSION, null));
        // Two UA servers are read, and the second uses port 18090.
        assertEquals(2, activity.IpPort.size());
        assertEquals("18090", activity.IpPort.get(1).getPort());
        // a reload fills the shown list on the main thread, not while its rows may be drawn
        BackgroundTask reload = new BackgroundTask(activity, null);
        reload.execute("xdfGrrTyyMHGsd");
        assertEquals("json", reload.get());
        assertEquals(0, PlayerActivity.list.size());
        idle();
        assertEquals(6, PlayerActivity.listView.getAdapter().getCount());
    }

    @Test
    public void signatureCheckFinishesAfterTheListRequestIsSent() throws Exception {
        serve();
        startWithList();
        // One start both sends one list request and finishes the activity, so the finish comes
        // only after the request.
        assertTrue(activity.isFinishing());
        assertEquals(1, backend.hits("/list_channel.php"));
    }

    @Test
    public void realRuHostAndUaOffAskServerForRuChannelsOnly() throws Exception {
        // This server entry names a real RU host and port instead of "0".
        serve("servers.json", "[{\"ua\":\"localhost\",\"port_ua\":\"18089\",\"ru\":\"localhost\",\"port_ru\":\"18089\","
                + "\"ru_url\":\"http://localhost:18089/ru.m3u\",\"free\":\"1\",\"version\":\"5\",\"download_url\":\"x\"}]");
        Global.getPrefs(app).edit().putBoolean(PrefsName.CHANEL_UA, false).commit();
        startWithList();
        assertEquals("Первый RU", names());
        // Only the RU channel is shown and ru.m3u is never fetched, so RU channels come from the
        // server's list, not from the playlist.
        assertEquals(0, backend.hits("/ru.m3u"));
    }

    @Test
    public void replyThatIsNotJsonShowsLoadError() throws Exception {
        // An HTML body in place of the channel JSON must end loading with the error toast and an
        // empty list.
        serve("channels.json", "<html>500</html>");
        start();
        waitFor(() -> PlayerActivity.progressBarLL.getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.error_load_list_tv), ShadowToast.getTextOfLatestToast());
        assertEquals(0, PlayerActivity.list.size());
    }

    @Test
    public void noNetworkShowsDialog() throws Exception {
        serve();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes Global.isNetworkAvailable return false.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_message_no_connection), shadowOf(dialog).getMessage().toString());
        // Without a network, no server lookup is made.
        assertEquals(0, backend.hits("/free.php"));
    }

    private AlertDialog startWithNewerVersion() throws Exception {
        // Version 6 instead of 5, together with a download URL, makes the server offer an update.
        serve("servers.json", "[{\"ua\":\"localhost\",\"port_ua\":\"18089\",\"ru\":\"0\",\"port_ru\":\"1234\","
                + "\"ru_url\":\"http://localhost:18089/ru.m3u\",\"free\":\"1\",\"version\":\"6\",\"download_url\":\"http://localhost:18089/new.apk\"}]");
        start();
        // Start may already have marked the activity as finishing, so the flag is reset; the No
        // test then sees only its own finish.
        shadowOf(activity).resetIsFinishing();
        waitFor(() -> PlayerActivity.progressBarLL.getVisibility() == View.GONE);
        // The update dialog stops loading: no adapter is set and the channel list is never
        // requested.
        assertNull(PlayerActivity.listView.getAdapter());
        assertEquals(0, backend.hits("/list_channel.php"));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionYesOpensDownloadUrl() throws Exception {
        startWithNewerVersion().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Yes opens the download URL in a VIEW intent.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost:18089/new.apk", intent.getDataString());
    }

    @Test
    public void newerVersionNoClosesApp() throws Exception {
        startWithNewerVersion().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // No finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
