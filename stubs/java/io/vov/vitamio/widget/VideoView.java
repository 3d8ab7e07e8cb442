/*
 * Stand-in for Vitamio's VideoView (io.vov.vitamio.widget), the view that plays a stream. It draws
 * no video: start() opens the path over HTTP on a background thread and reports on the main
 * thread onPrepared when the server answers 200, onCompletion when the stream has been read to its
 * end, and onError(mp, 1, 0) when it cannot be opened, then onCompletion if onError returned false,
 * as MediaPlayer's contract has it. A new start() drops the reports of the one before it.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoView extends SurfaceView {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer.OnPreparedListener onPrepared;
    private MediaPlayer.OnCompletionListener onCompletion;
    private MediaPlayer.OnErrorListener onError;
    private String path;
    private volatile int playId;
    private boolean playing;
    private int videoLayout;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignored here; Vitamio applies the buffer size and quality to its player.
     */
    public void setBufferSize(int bufSize) {
    }

    public void setVideoQuality(int quality) {
    }

    public void setVideoPath(String path) {
        this.path = path;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        onPrepared = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        onCompletion = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        onError = l;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * aspectRatio is ignored here; Vitamio's view uses it to size the picture.
     */
    public void setVideoLayout(int layout, float aspectRatio) {
        videoLayout = layout;
    }

    /** The layout last given to setVideoLayout. */
    public int getVideoLayout() {
        return videoLayout;
    }

    public void start() {
        final int id = ++playId;
        final String url = path;
        playing = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(5000);
                    if (connection.getResponseCode() != 200)
                        throw new IOException("HTTP " + connection.getResponseCode());
                    report(id, 0);
                    InputStream in = connection.getInputStream();
                    byte[] buffer = new byte[8192];
                    while (in.read(buffer) != -1) {
                    }
                    in.close();
                    report(id, 1);
                } catch (Exception e) {
                    report(id, 2);
                }
            }
        }).start();
    }

    // 0 prepared, 1 completion, 2 error
    private void report(final int id, final int what) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (id != playId)
                    return;
                playing = what == 0;
                if (what == 0 && onPrepared != null)
                    onPrepared.onPrepared(null);
                else if (what == 1 && onCompletion != null)
                    onCompletion.onCompletion(null);
                else if (what == 2 && (onError == null || !onError.onError(null, 1, 0)) && onCompletion != null)
                    onCompletion.onCompletion(null);
            }
        });
    }
}
