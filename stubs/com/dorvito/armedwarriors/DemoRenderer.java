package com.dorvito.armedwarriors;

import android.opengl.GLSurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the native game engine (its renderer, scripts and natives), which can't be had here.
 * The renderer draws nothing; the engine's two calls print what they receive and keep it for a run
 * or test to read.
 */
public class DemoRenderer implements GLSurfaceView.Renderer {
	// each nativeRunScript call as "script value"
	public static final List<String> scripts = new CopyOnWriteArrayList<String>();
	public static volatile byte[] recordData;

	public boolean isFinish;

	public static void nativeRunScript(String script, String value) {
		System.out.println("engine: " + script + " " + value);
		scripts.add(script + " " + value);
	}

	public static void nativeSendRecordData(byte[] data) {
		System.out.println("engine: record data, " + data.length + " bytes");
		recordData = data;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	public void onDrawFrame(GL10 gl) {
	}
}
