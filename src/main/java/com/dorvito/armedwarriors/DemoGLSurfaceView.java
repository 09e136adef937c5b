/*
 * GL surface view that makes its own DemoRenderer and sets it as the renderer, which starts the
 * rendering thread.
 */
package com.dorvito.armedwarriors;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class DemoGLSurfaceView extends GLSurfaceView {
	public DemoRenderer mRenderer;

	public DemoGLSurfaceView(Context context) {
		super(context);
		mRenderer = new DemoRenderer();
		setRenderer(mRenderer);
	}
}
