/*
 * Activity base whose onCreate fills the screen with a DemoGLSurfaceView; subclasses may replace
 * handler before calling super.onCreate.
 */
package com.dorvito.armedwarriors;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {
	public DemoGLSurfaceView mGLView;
	// the engine's messages go here
	public NativeMessageHandler handler = new NativeMessageHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGLView = new DemoGLSurfaceView(this);
		setContentView(mGLView);
	}
}
