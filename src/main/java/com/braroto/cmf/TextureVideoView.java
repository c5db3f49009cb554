/*
 * An abstract TextureView that registers as its own SurfaceTextureListener, leaving the surface
 * callbacks to its subclass.
 */
package com.braroto.cmf;

import android.content.Context;
import android.view.TextureView;

/**
 * A video view on a TextureView; apps create com.braroto.cmf.core.widget.TextureVideoViewImpl.
 */
public abstract class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    public TextureVideoView(Context context) {
        super(context);
    }
}
