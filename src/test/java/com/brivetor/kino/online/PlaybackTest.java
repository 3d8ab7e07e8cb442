package com.brivetor.kino.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.ads.InterstitialAd;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends HostRunner {

    /**
     * Two entries, both with ua on localhost:18089. The second has no ru fields, and its ru is
     * "0". A stream that fails on the first entry can therefore be requested again from the same
     * backend.
     */
    static final String TWO_UA_SERVERS_HERE = "[{\"ua\":\"localhost\",\"port_ua\":\"18089\",\"ru\":\"0\",\"port_ru\":\"1234\","
            + "\"ru_url\":\"http://localhost:18089/ru.m3u\",\"free\":\"1\",\"version\":\"5\",\"download_url\":\"x\"},"
            + "{\"ua\":\"localhost\",\"port_ua\":\"18089\"}]";

    /**
     * Returns the first index whose name matches. A missing name fails the test with that name as
     * the message.
     */
    private static int position(String name) {
        for (int i = 0; i < PlayerActivity.list.size(); i++)
            if (PlayerActivity.list.get(i).getName().equals(name))
                return i;
        throw new AssertionError(name);
    }

    private static void tap(String name) {
        // Assumes the adapter shows channels in the same order as PlayerActivity.list.
        shadowOf(PlayerActivity.listView).performItemClick(position(name));
    }

    /**
     * lv_tv turns visible on a tap and hidden once the stream is prepared, so its hiding marks
     * onPrepared.
     */
    private void waitPrepared() {
        waitFor(() -> activity.lv_tv.getVisibility() == View.INVISIBLE);
    }

    private static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void tapPlaysRelativeUaPathOnFirstServerWithLogoAndAd() throws Exception {
        serve();
        startWithList();
        tap("Перший");
        // Checked before any looper step, so this is the state the tap itself leaves.
        assertEquals(View.VISIBLE, activity.lv_tv.getVisibility());
        assertEquals(R.drawable.image_1, resId(activity.tv_image.getDrawable()));
        // The stored value is the list position, as remoteAndSwipesSwitchChannelsWrappingAtEnds
        // shows with 5.
        assertEquals(4, Global.getPrefs(app).getInt(PrefsName.LAST_CHANEL, 0));
        // HostRunner resets the counter before each test, so this counts only this tap's ad.
        assertEquals(1, InterstitialAd.shown);
        waitPrepared();
        assertEquals(1, backend.hits("/live/pershyi.ts"));
        // The same layout 4 that the zoom cycle ends on.
        assertEquals(4, PlayerActivity.mVideoView.getVideoLayout());
    }

    @Test
    public void logoIsImageDefOrLoadedFromItsUrl() throws Exception {
        serve();
        startWithList();
        tap("Спорт");
        assertEquals(R.drawable.image_def, resId(activity.tv_image.getDrawable()));
        tap("Київ ТВ");
        // Picasso loads off the main thread and delivers later, so this waits. The drawable is
        // matched by simple class name, not by type.
        waitFor(() -> activity.tv_image.getDrawable() != null && activity.tv_image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
    }

    @Test
    public void relativeRuPathGetsRuHostAndFullUrlStays() throws Exception {
        // ua points at port 18090 and ru at the backend's 18089. A relative ru path can reach the
        // backend only through ru and port_ru.
        serve("servers.json", "[{\"ua\":\"localhost\",\"port_ua\":\"18090\",\"ru\":\"localhost\",\"port_ru\":\"18089\","
                + "\"ru_url\":\"x\",\"free\":\"1\",\"version\":\"5\",\"download_url\":\"x\"}]");
        startWithList();
        tap("Первый RU");
        waitPrepared();
        assertNotEquals(0, backend.hits("/ru/first.ts"));
        tap("Новини 24");
        waitPrepared();
        // This channel's URL is used as given, so ua's port 18090 plays no part in reaching the
        // backend.
        assertNotEquals(0, backend.hits("/live/news.ts"));
    }

    @Test
    public void uaErrorTriesNextServerThenShowsErrorImage() throws Exception {
        serve("servers.json", TWO_UA_SERVERS_HERE);
        startWithList();
        tap("Спорт");
        waitFor(() -> activity.progressBarLoad.getVisibility() == View.GONE);
        // The first entry's 404 makes the app try the second, giving two requests in total.
        assertEquals(2, backend.hits("/live/sport.ts"));
        assertEquals(0, activity.TEMP_UA_PORT);
        assertEquals(R.drawable.tv_image_back_error, resId(activity.lv_tv.getBackground()));
        assertEquals(1, InterstitialAd.shown);
        // the failed stream is not replayed as if it had completed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Thread.sleep(300);
        idle();
        assertEquals(2, backend.hits("/live/sport.ts"));
    }

    @Test
    public void ruErrorShowsErrorImageAndReloadsList() throws Exception {
        // The only ru channel points at a file the backend answers with 404.
        serve("ru.m3u", "#EXTM3U\n#EXTINF:-1,Пусто\nhttp://localhost:18089/ru/missing.ts\n");
        startWithList();
        tap("Пусто");
        // The first list_channel.php request comes at startup, so a count of 2 means the error
        // triggered a reload.
        waitFor(() -> backend.hits("/list_channel.php") == 2 && PlayerActivity.progressBarLL.getVisibility() == View.GONE);
        assertEquals(R.drawable.tv_image_back_error, resId(activity.lv_tv.getBackground()));
        // A reload asks free.php again, just as the startup does.
        assertEquals(2, backend.hits("/free.php"));
    }

    @Test
    public void completionReplaysHalfASecondLaterWithoutAd() throws Exception {
        serve();
        startWithList();
        tap("Перший");
        waitFor(() -> activity.lv_tv.getVisibility() == View.INVISIBLE && !PlayerActivity.mVideoView.isPlaying());
        // Still one hit while the looper clock stands still, so the replay is a delayed post, not
        // an immediate restart.
        Thread.sleep(300);
        assertEquals(1, backend.hits("/live/pershyi.ts"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> backend.hits("/live/pershyi.ts") == 2);
        // The replay does not show another interstitial.
        assertEquals(1, InterstitialAd.shown);
    }

    @Test
    public void externalPlayerGetsRuChannelsOrStorePageWhenMissing() throws Exception {
        serve();
        // Committed before start so the activity reads it on launch.
        Global.getPrefs(app).edit().putBoolean(PrefsName.OPEN_IN_FX_PLAYER, true).commit();
        startWithList();
        tap("Кино");
        // The player package is not installed yet, so the app opens its store page instead.
        assertEquals("market://details?id=com.fug.video.player", shadowOf(activity).getNextStartedActivity().getDataString());
        PackageInfo player = new PackageInfo();
        player.packageName = "com.fug.video.player";
        shadowOf(app.getPackageManager()).installPackage(player);
        tap("Кино");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.fug.video.player", "com.fug.video.player.VideoPlayerActivity"), intent.getComponent());
        // A ru channel is handed over with its full URL and a video MIME type, and with no ad
        // shown.
        assertEquals("http://localhost:18089/ru/kino.ts", intent.getDataString());
        assertEquals("video/*", intent.getType());
        assertEquals(0, InterstitialAd.shown);
    }

    private void key(int code) {
        // Only ACTION_DOWN is sent. The switches checked here happen on key down.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private static void touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        // x stays at 100; only y varies, so a move is purely vertical.
        PlayerActivity.mVideoView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
    }

    private static void assertChannel(int position) {
        // Both the static position and the list selection must agree.
        assertEquals(position, PlayerActivity.POSITION_LIST);
        assertEquals(position, PlayerActivity.listView.getSelectedItemPosition());
    }

    @Test
    public void remoteAndSwipesSwitchChannelsWrappingAtEnds() throws Exception {
        serve();
        startWithList();
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        // With six channels (0 to 5), left from the start wraps to 5 and right from 5 wraps to 0.
        assertChannel(5);
        assertEquals(5, Global.getPrefs(app).getInt(PrefsName.LAST_CHANEL, 0));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertChannel(0);
        // Moving up 200 px selects the next channel. Moving down 250 px below selects the previous
        // one.
        touch(MotionEvent.ACTION_DOWN, 300);
        touch(MotionEvent.ACTION_MOVE, 100);
        touch(MotionEvent.ACTION_UP, 100);
        assertChannel(1);
        touch(MotionEvent.ACTION_DOWN, 200);
        touch(MotionEvent.ACTION_MOVE, 450);
        touch(MotionEvent.ACTION_UP, 450);
        assertChannel(0);
        // Swipes change the channel without hiding the list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_ll).getVisibility());
    }

    @Test
    public void tapOnVideoAndMenuKeyToggleList() throws Exception {
        serve();
        startWithList();
        touch(MotionEvent.ACTION_DOWN, 300);
        // Down and up at the same point count as a tap, which hides the list.
        touch(MotionEvent.ACTION_UP, 300);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.list_ll).getVisibility());
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_ll).getVisibility());
    }

    @Test
    public void zoomCyclesLayoutWhilePlaying() throws Exception {
        Socket[] stream = new Socket[1];
        try (ServerSocket live = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    stream[0] = live.accept();
                    OutputStream out = stream[0].getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\n\r\nlive".getBytes());
                    out.flush();
                } catch (Exception e) {
                    // the test has ended
                }
            }).start();
            serve("ru.m3u", "#EXTM3U\n#EXTINF:-1,Live\nhttp://localhost:" + live.getLocalPort() + "/live\n");
            startWithList();
            activity.btn_zoom.performClick();
            // Zoom before anything plays writes no preference.
            assertFalse(Global.getPrefs(app).contains(PrefsName.VIDEO_ZOOM));
            tap("Live");
            waitFor(() -> PlayerActivity.mVideoView.isPlaying());
            // Each click moves to the next layout and both stores it and applies it.
            for (int layout : new int[]{3, 2, 4}) {
                activity.btn_zoom.performClick();
                assertEquals(layout, Global.getPrefs(app).getInt(PrefsName.VIDEO_ZOOM, 0));
                assertEquals(layout, PlayerActivity.mVideoView.getVideoLayout());
            }
        } finally {
            if (stream[0] != null)
                stream[0].close();
        }
    }
}
