/*
 * The abstract player type that the views' listeners receive. It offers only the video size
 * getters and the callback interfaces that video views accept. Its constructor takes a decoder
 * type but keeps nothing, so subclasses hold their own state.
 */
package com.braroto.cmf;

/**
 * The library's player. Decoder type 0 is LEC hard decode, 1 LEC soft decode and 2 the system
 * player. The listeners below carry its events; in OnInfoListener the extra is a long, and in
 * OnErrorListener a text.
 */
public abstract class MediaPlayer {

    /**
     * decoderType is not stored here; any subclass that needs it must keep it itself.
     */
    protected MediaPlayer(int decoderType) {
    }

    public abstract int getVideoWidth();

    public abstract int getVideoHeight();

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }

    public interface OnLoadingStartListener {
        void onLoadingStart(MediaPlayer mp);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnInfoListener {
        /**
         * ExampleActivity returns false here after printing the event.
         */
        boolean onInfo(MediaPlayer mp, int what, long extra);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, String extra);
    }

    public interface OnDecoderChangedListener {
        void onDecoderChanged(int decoderType);
    }

    public interface OnDownloadFinishedListener {
        void onDownloadFinished();
    }

    /**
     * Returns whether to play after the overload check gave errorCode.
     */
    public interface OnOverloadProtectedListener {
        /**
         * A false return means the source does not play.
         */
        boolean onOverloadProtected(int errorCode);
    }

    public interface OnTrySoftDecoderListener {
        void onTrySoftDecoder(int decoderType);
    }

    public interface OnVideoRotateListener {
        void onVideoRotate(int degree);
    }

    /**
     * Player events without a listener of their own, e.g. 12 with the m3u8 text that LEC cannot
     * play; returning true for 12 hands the source to the system player.
     */
    public interface PlayerExpandEventCallback {
        boolean expandEventCallback(MediaPlayer mp, int what, Object arg);
    }
}
