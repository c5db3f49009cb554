/*
 * An abstract SurfaceView with only a context constructor and no behaviour of its own.
 */
package com.braroto.cmf;

import android.content.Context;
import android.view.SurfaceView;

/**
 * A video view on a SurfaceView; apps create com.braroto.cmf.core.widget.VideoViewImpl.
 */
public abstract class VideoView extends SurfaceView {

    public VideoView(Context context) {
        super(context);
    }
}
