/*
 * Declares static native entry points for hardware tests, backed by a library loaded from an
 * absolute path in the app's files directory. The static block runs once, when the class is
 * initialized, before any native method can be called.
 */
package com.teltario.atd.smmitest.main;

import android.util.Log;

public class ATDjni
{
	static
	{
		try {
			Log.d("JNI", "Trying to load libATDjni.so");
			System.load("/data/data/com.teltario.atd.smmitest/files/libATDjni.so");
		} catch (Exception e) {
			Log.e("JNI", e.toString());
		}
	}
	/**
	 * Most entry points take a path string and return an int status produced by the native code.
	 */
	public static native int setCameraID(String path, int cameraNum);
	public static native int getProximityState(String path);
	public static native int getCarMountState(String path);
	public static native int getHallSensorState(String path);
	public static native int setProximityOnOff(String path, int enable);
	public static native int doECompassTest(String path);
	public static native int getPressedKeyCode(String path);
	public static native int getSOreps();
	public static native int setKeypadTestMode(String path,int enable);
	public static native int doGSensorTest(String path);
}
