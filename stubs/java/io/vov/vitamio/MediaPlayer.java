/*
 * Stand-in for Vitamio's MediaPlayer (io.vov.vitamio): only the listener interfaces and the quality
 * constant that the app uses. The real player decodes video with native Android libraries.
 */
package io.vov.vitamio;

public class MediaPlayer {

    public static final int VIDEOQUALITY_LOW = -16;

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }
}
