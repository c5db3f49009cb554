/*
 * A playback control overlay for a video player: it inflates a layout by resource name, wires its
 * buttons and seek bar to a MediaPlayerControl, and drives timing through a Handler on the looper
 * of the thread that builds the view. showControllerView reveals the panel, starts a SHOW_PROGRESS
 * loop that re-arms itself about once a second while the panel is shown and no drag is under way,
 * and schedules FADE_OUT unless always-show is set. Decoder clicks are debounced through
 * CHANGE_DECODER. setMediaPlayer must run before any click, key or progress tick reaches code that
 * uses mPlayer, because those paths dereference it without a null check.
 */
package com.braroto.cmf.core.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.braroto.cmf.core.R;
import com.braroto.cmf.core.utils.CmfHelperImpl;
import com.braroto.cmf.utils.Logger;
import com.braroto.cmf.utils.StringUtils;

import java.text.DecimalFormat;

public class MediaController extends FrameLayout {
    private MediaPlayerControl mPlayer;
    private final Context mContext;
    private final AudioManager mAudioManager;
    private final DecimalFormat mDecimalFormatter;

    /**
     * Its max is set to 1000, so progress is measured in thousandths of the duration rather than
     * in milliseconds.
     */
    private SeekBar mSeekBar;
    private TextView mBufferRate, mDownloadSpeed, mCurrentTime, mEndTime, mFileName;
    /**
     * mShowing mirrors the visibility of the controller layout. mDragging is true while the user
     * holds the seek thumb, and it suppresses progress updates.
     */
    private boolean mShowing;
    private boolean mDragging;
    private boolean mLiveMode;
    /**
     * DEFAULT_TIMEOUT is in milliseconds. The next three constants are Handler message codes.
     */
    private static final int DEFAULT_TIMEOUT = 5000;
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    private static final int CHANGE_DECODER = 3;
    private ImageButton mPauseButton;
    private Button mDecoderButton, mDisplayButton;
    /**
     * When set, no FADE_OUT is ever scheduled, so the panel stays up until hideControllerView is
     * called.
     */
    private boolean mAlwaysShow;
    private LinearLayout mBufferLayout;
    private RelativeLayout mControllerLayout, mCenterLayout;
    private String mTitle;
    /**
     * Holds true only for the duration of the switchDecoder call, so setMode and updateBufferRate
     * see it only when they are invoked during that call.
     */
    private boolean mDecoderChanging;
    private int mDecoderType;
    private int mDisplayMode;
    /**
     * Duration cached by setProgress. The seek listener uses it to turn bar progress back into
     * milliseconds.
     */
    private long mDuration;

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            long pos;
            switch (msg.what) {
                case FADE_OUT:
                    hideControllerView();
                    break;
                case SHOW_PROGRESS:
                    pos = setProgress();
                    // The loop stops once the panel is hidden or a drag begins. hideControllerView
                    // and onStartTrackingTouch also remove any message still pending.
                    if (!mDragging && mShowing) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        // Aligns the next tick to the next whole second of playback. For example,
                        // at position 12,340 ms the remainder is 340, so the next update comes 660
                        // ms later, at 13,000.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                        updatePausePlay();
                    }
                    break;
                case CHANGE_DECODER:
                    mDecoderChanging = true;
                    mPlayer.switchDecoder(mDecoderType);
                    mDecoderChanging = false;
                    // Reads the type back from the player instead of keeping the requested value,
                    // so the label shows whatever the player reports after the switch.
                    mDecoderType = mPlayer.getDecoderType();
                    updateDecoderName(mDecoderType);
                    // Re-enables the pause button that mDecoderListener disabled while the switch
                    // was pending.
                    mPauseButton.setEnabled(true);
                    mPauseButton.setClickable(true);
                    break;
            }
        }
    };

    private final View.OnClickListener mBufferListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showControllerView();
        }
    };

    private final View.OnClickListener mControllerLayoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideControllerView();
        }
    };

    private final View.OnClickListener mPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            doPauseResume();
            showControllerView(DEFAULT_TIMEOUT);
        }
    };

    /**
     * 切换硬解/软解
     */
    private final View.OnClickListener mDecoderListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Pause is blocked from the click until the delayed CHANGE_DECODER message has run.
            mPauseButton.setEnabled(false);
            mPauseButton.setClickable(false);
            // Cycles 0 → 1 → 2 → 0, matching the three labels in updateDecoderName.
            mDecoderType = mDecoderType + 1;
            if (mDecoderType > 2) {
                mDecoderType = 0;
            }
            updateDecoderName(mDecoderType);
            // Debounces rapid clicks. Each click replaces the pending message, so only the last
            // choice is applied, 200 ms after the final click, while the label updates at once.
            mHandler.removeMessages(CHANGE_DECODER);
            mHandler.sendEmptyMessageDelayed(CHANGE_DECODER, 200);
        }
    };

    /**
     * 切换显示方式
     */
    private final View.OnClickListener mDisplayListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Cycles 0 through 5 and wraps, covering the six labels in updateDisplayName.
            mDisplayMode = mDisplayMode + 1;
            if (mDisplayMode > 5) {
                mDisplayMode = 0;
            }
            mPlayer.changeDisplay(mDisplayMode);
            updateDisplayName(mDisplayMode);
        }
    };

    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            mDragging = true;
            // An hour-long timeout keeps the panel up while the thumb is held. onStopTrackingTouch
            // puts it back to DEFAULT_TIMEOUT.
            showControllerView(3600000);
            mHandler.removeMessages(SHOW_PROGRESS);
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (fromuser) {
                // Only the time text follows the drag, and the actual seek waits for release. For
                // example, progress 250 with a duration of 200,000 ms gives 50,000 ms. The long
                // arithmetic keeps the product from overflowing.
                final long newposition = (mDuration * progress) / 1000;
                String time = StringUtils.generateTime(newposition);
                mCurrentTime.setText(time);
            }
        }

        public void onStopTrackingTouch(SeekBar bar) {
            mPlayer.seekTo((int) ((mDuration * bar.getProgress()) / 1000));

            showControllerView(DEFAULT_TIMEOUT);
            // showControllerView has just queued an immediate SHOW_PROGRESS while mDragging is
            // still true. Removing it and posting a fresh one after a second restarts the loop
            // once dragging is cleared.
            mHandler.removeMessages(SHOW_PROGRESS);
            mDragging = false;
            mHandler.sendEmptyMessageDelayed(SHOW_PROGRESS, 1000);
        }
    };

    public MediaController(Context context) {
        // When sFromPlugin is set, the view gets a ContextWrapper, and mContext is then read back
        // from getContext(), so every resource lookup below goes through that wrapper.
        super(CmfHelperImpl.sFromPlugin ? new ContextWrapper(context) : context);
        mContext = CmfHelperImpl.sFromPlugin ? getContext() : context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // The "##.##" pattern keeps at most two fraction digits. The formatter is handed to
        // StringUtils.formatSpeed.
        mDecimalFormatter = new DecimalFormat("##.##");
        initView();
    }

    private void initView() {
        // Every resource is resolved by name with getIdentifier, which returns 0 when nothing
        // matches. If any step throws, the catch below logs it and every view not yet assigned
        // stays null.
        try {
            View controller = LayoutInflater
                    .from(mContext)
                    .inflate(
                            mContext.getResources().getIdentifier("mediacontroller", "layout", mContext.getPackageName()),
                            null);
            addView(controller);
            mBufferLayout = (LinearLayout) controller.findViewById(mContext.getResources().getIdentifier("buffer_layout", "id", mContext.getPackageName()));
            // findViewById returns null for an id that is absent from this layout, hence the
            // checks before wiring each listener.
            if (null != mBufferLayout)
                mBufferLayout.setOnClickListener(mBufferListener);
            mControllerLayout = (RelativeLayout) controller.findViewById(mContext.getResources().getIdentifier("controller_layout", "id", mContext.getPackageName()));
            if (null != mControllerLayout)
                mControllerLayout.setOnClickListener(mControllerLayoutListener);
            mCenterLayout = (RelativeLayout) controller.findViewById(mContext.getResources().getIdentifier("controller_center_layout", "id", mContext.getPackageName()));
            mDecoderButton = (Button) controller.findViewById(mContext.getResources().getIdentifier("change_decoder", "id", mContext.getPackageName()));
            if (null != mDecoderButton)
                mDecoderButton.setOnClickListener(mDecoderListener);
            mPauseButton = (ImageButton) controller.findViewById(mContext.getResources().getIdentifier("play_pause", "id", mContext.getPackageName()));
            if (null != mPauseButton) {
                mPauseButton.setOnClickListener(mPauseListener);
                mPauseButton.requestFocus();
            }
            mDisplayButton = (Button) controller.findViewById(mContext.getResources().getIdentifier("change_display", "id", mContext.getPackageName()));
            if (null != mDisplayButton)
                mDisplayButton.setOnClickListener(mDisplayListener);
            mSeekBar = (SeekBar) controller.findViewById(mContext.getResources().getIdentifier("seek_bar", "id", mContext.getPackageName()));
            if (null != mSeekBar) {
                mSeekBar.setOnSeekBarChangeListener(mSeekListener);
                // Setting the max to 1000 fixes the scale that setProgress and the seek listener
                // both rely on.
                mSeekBar.setMax(1000);
            }
            ProgressBar bufferBar = (ProgressBar) controller.findViewById(mContext.getResources().getIdentifier("progress_bar", "id", mContext.getPackageName()));
            mBufferRate = (TextView) controller.findViewById(mContext.getResources().getIdentifier("buffer_rate", "id", mContext.getPackageName()));
            mDownloadSpeed = (TextView) controller.findViewById(mContext.getResources().getIdentifier("download_speed", "id", mContext.getPackageName()));
            mEndTime = (TextView) controller.findViewById(mContext.getResources().getIdentifier("time_total", "id", mContext.getPackageName()));
            mCurrentTime = (TextView) controller.findViewById(mContext.getResources().getIdentifier("time_current", "id", mContext.getPackageName()));
            mFileName = (TextView) controller.findViewById(mContext.getResources().getIdentifier("file_name", "id", mContext.getPackageName()));
        } catch (Throwable e) {
            Logger.e(e.toString());
        }
    }

    /**
     * Reads the player's current display mode and decoder type, so the cycling listeners start
     * from the player's real state and the button labels agree with it.
     */
    public void setMediaPlayer(MediaPlayerControl player, boolean alwaysShow) {
        mPlayer = player;
        mDisplayMode = mPlayer.getDisplayMode();
        mDecoderType = mPlayer.getDecoderType();
        updateDisplayName(mDisplayMode);
        updateDecoderName(mDecoderType);
        mAlwaysShow = alwaysShow;
        updatePausePlay();
    }

    /**
     * Any value outside 0–5 keeps the label for mode 0.
     */
    private void updateDisplayName(int displayMode) {
        String name = "智能全屏";
        switch (displayMode) {
            case 0:
                name = "智能全屏";
                break;
            case 1:
                name = "比例缩放";
                break;
            case 2:
                name = "全屏拉伸";
                break;
            case 3:
                name = "原始大小";
                break;
            case 4:
                name = "16:9";
                break;
            case 5:
                name = "4:3";
                break;
        }
        if (null != mDisplayButton) {
            mDisplayButton.setText(name);
        }
    }

    /**
     * Any value outside 0–2 keeps the label for type 0.
     */
    public void updateDecoderName(int decoderType) {
        String name = "LEC硬解";
        switch (decoderType) {
            case 0:
                name = "LEC硬解";
                break;
            case 1:
                name = "LEC软解";
                break;
            case 2:
                name = "系统硬解";
                break;
        }
        if (null != mDecoderButton) {
            mDecoderButton.setText(name);
        }
    }

    /**
     * 设置媒体播放器文件名
     */
    public void setFileName(String name) {
        mTitle = name;
        // A null or empty name leaves the previous title text on screen.
        if (!StringUtils.isEmpty(mTitle) && null != mFileName) {
            mFileName.setText(mTitle);
        }
    }

    /**
     * 设置播放模式
     *
     * @param live true为直播模式，false为主动播模式
     */
    public void setMode(boolean live) {
        mLiveMode = live;
        if (null != mSeekBar) {
            // Live streams have no seekable range, so the bar is hidden.
            if (mLiveMode) {
                mSeekBar.setVisibility(View.GONE);
            } else {
                // ProgressBar clamps the value into 0..max, so -1 shows as an empty bar. Both the
                // played and the cached fill are reset.
                mSeekBar.setProgress(-1);
                mSeekBar.setSecondaryProgress(0);
                mSeekBar.setVisibility(View.VISIBLE);
            }
        }

        if (null != mDownloadSpeed)
            mDownloadSpeed.setText("");
        if (null != mBufferRate) {
            // During a decoder switch, the buffer label shows the switching notice instead of
            // being cleared.
            if (mDecoderChanging) {
                mBufferRate.setText("解码切换中...");
            } else {
                mBufferRate.setText("");
            }
        }
    }

    /**
     * 显示缓冲显示
     */
    public void showBufferView() {
        if (null != mBufferLayout)
            mBufferLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 关闭缓冲显示
     */
    public void hideBufferView() {
        if (null != mBufferLayout)
            mBufferLayout.setVisibility(View.INVISIBLE);
        if (null != mBufferRate) {
            // Resets the label so the next buffering run starts from 0%.
            mBufferRate.setText("0%");
        }
    }

    /**
     * 更新网速
     */
    public void updateSpeed(long speed) {
        // Returns early when the buffer panel exists but is hidden, or when there is no speed
        // view. If the buffer layout itself is missing, the speed still updates.
        if ((null != mBufferLayout && mBufferLayout.getVisibility() != View.VISIBLE) || null == mDownloadSpeed)
            return;

        // Since speed is a long, this branch catches zero and negative values, and a speed of 1
        // already goes to formatSpeed.
        if (speed <= 0.01) {
            mDownloadSpeed.setText("0 B/s");
        } else {
            mDownloadSpeed.setText(StringUtils.formatSpeed(mDecimalFormatter, speed));
        }
    }

    /**
     * 更新缓冲百分比
     */
    public void updateBufferRate(int rate) {
        // Ignored while switching, so the notice set by setMode is not overwritten.
        if (mDecoderChanging)
            return;
        if (null != mBufferRate) {
            mBufferRate.setText(rate + "%");
        }
    }

    /**
     * 显示控制中心
     */
    public void showControllerView() {
        showControllerView(DEFAULT_TIMEOUT);
    }

    /**
     * 显示控制中心
     */
    public void showControllerView(int timeout) {
        // Only the first show moves focus and reveals the layout. Later calls just refresh the
        // icon, the progress and the fade timer.
        if (!mShowing) {
            if (null != mPauseButton)
                mPauseButton.requestFocus();
            if (null != mControllerLayout)
                mControllerLayout.setVisibility(View.VISIBLE);
            mShowing = true;
        }
        updatePausePlay();
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
        // A timeout of 0 means no automatic hide. Otherwise any pending fade is removed, so each
        // call restarts the countdown from now.
        if (timeout != 0 && !mAlwaysShow) {
            mHandler.removeMessages(FADE_OUT);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(FADE_OUT), timeout);
        }
    }

    /**
     * 隐藏控制中心
     */
    public void hideControllerView() {
        if (mShowing) {
            // Stops the progress loop so no ticks run while the panel is hidden.
            mHandler.removeMessages(SHOW_PROGRESS);
            if (null != mControllerLayout)
                mControllerLayout.setVisibility(View.GONE);
            mShowing = false;
        }
    }

    /**
     * 判断是否显示
     */
    public boolean isShowingControllerView() {
        return mShowing;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Any touch on the overlay shows the panel or extends its timeout, and returning true
        // consumes the event.
        showControllerView(DEFAULT_TIMEOUT);
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        showControllerView(DEFAULT_TIMEOUT);
        // Returns false, so the trackball event is still treated as unhandled after the panel is
        // shown.
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = true;
        int keyCode = event.getKeyCode();
        final boolean noRepeat = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
        // Only the first press toggles playback, on key down. Held-key repeats and the key up fall
        // through to the last branch.
        if (noRepeat && (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_SPACE)) {
            doPauseResume();
            showControllerView(DEFAULT_TIMEOUT);
            if (null != mPauseButton)
                mPauseButton.requestFocus();
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                updatePausePlay();
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            hideControllerView();
        } else {
            // All other keys, including repeats and key-up of the toggle keys, refresh the timeout
            // and go through normal dispatch.
            showControllerView(DEFAULT_TIMEOUT);
            handled = super.dispatchKeyEvent(event);
        }

        return handled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the pause button and seek bar follow the enabled state. The decoder and display
        // buttons are not touched.
        super.setEnabled(enabled);
        if (null != mPauseButton)
            mPauseButton.setEnabled(enabled);
        if (null != mSeekBar)
            mSeekBar.setEnabled(enabled);
    }

    /**
     * @param pause 设置暂停按钮是否可用
     * @param seek  设置拖动条是否可用
     */
    public void setEnabled(boolean pause, boolean seek) {
        if (null != mPauseButton)
            mPauseButton.setEnabled(pause);
        if (null != mSeekBar)
            mSeekBar.setEnabled(seek);
    }

    private long setProgress() {
        // While dragging, the user's thumb position must not be overwritten, so nothing is
        // updated.
        if (mPlayer == null || mDragging) {
            return 0;
        }

        int duration = mPlayer.getDuration();
        int position = mPlayer.getCurrentPosition();
        // When the duration is zero or less, the played fill is left alone, but the cache fill and
        // the time labels still update.
        if (duration > 0) {
            // use long to avoid overflow
            long pos = 1000L * position / duration;
            // For example, position 90,000 with a duration of 360,000 gives a progress of 250.
            if (null != mSeekBar)
                mSeekBar.setProgress((int) pos);
            // The clamp runs after the bar is set, so it affects only the current-time text and
            // the returned position.
            if (position > duration)
                position = duration;
        }
        if (null != mSeekBar)
            mSeekBar.setSecondaryProgress(mPlayer.getCachePercentage() * 10);
        mDuration = duration;

        if (null != mEndTime)
            mEndTime.setText(StringUtils.generateTime(mDuration));
        if (null != mCurrentTime)
            mCurrentTime.setText(StringUtils.generateTime(position));
        // The Handler uses this return value to align its next tick to a whole second.
        return position;
    }

    /**
     * Chooses start or pause from the player's live state and then refreshes the icon to match.
     */
    private void doPauseResume() {
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
        updatePausePlay();
    }

    private void updatePausePlay() {
        if (null != mPauseButton) {
            if (mPlayer.isPlaying()) {
                mPauseButton.setImageResource(R.drawable.mediacontroller_pause);
            } else {
                mPauseButton.setImageResource(R.drawable.mediacontroller_play);
            }
        }
    }

    /**
     * 播放控制接口
     */
    public interface MediaPlayerControl {
        /**
         * 开始播放
         */
        void start();

        /**
         * 暂停播放
         */
        void pause();

        /**
         * 获取视频长度
         */
        int getDuration();

        /**
         * 获取播放进度
         */
        int getCurrentPosition();

        /**
         * 移动到指定进度
         */
        void seekTo(int pos);

        /**
         * 判断是否是播放状态
         */
        boolean isPlaying();

        /**
         * 获取缓冲百分比
         */
        int getBufferPercentage();

        /**
         * 缓冲进度
         */
        int getCachePercentage();

        /**
         * 获取显示模式
         */
        int getDisplayMode();

        /**
         * 改变播放模式
         */
        boolean changeDisplay(int mode);

        /**
         * 切换解码器
         *
         * @param decoderType 0 = LEC hardware, 1 = LEC software, 2 = system hardware
         */
        boolean switchDecoder(int decoderType);

        /**
         * 获取解码器类型
         *
         * @return 0 = LEC hardware, 1 = LEC software, 2 = system hardware
         */
        int getDecoderType();
    }
}
