/*
 * Wraps the private SharedPreferences file "config" to store the last Bluetooth address, the
 * auto-connect flag and the background colour. Each getter returns a fixed default when its key
 * has never been written. Each setter commits at once.
 */
package com.valnera.app.bombay;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtil
{
	private SharedPreferences mSharedPreferences;
	private static SpUtil instance;
	private Context mContext;

	// 保存已连接的设备地址
	public static final String BLE_ADDRESS = "BLE_ADDRESS";
	// 自动连接
	public static final String AUTO_CONNECT = "AUTO_CONNECT";
	// 背景颜色
	public static final String BACKGROUND_COLOR = "BACKGROUND_COLOR";

	/**
	 * The first context passed in is kept for the life of the process. Contexts passed later are
	 * ignored.
	 */
	public static synchronized SpUtil getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new SpUtil(context);
		}
		return instance;
	}

	/**
	 * The constructor is public, so more instances can be created, but every instance reads and
	 * writes the same "config" file.
	 */
	public SpUtil(Context context)
	{
		mContext = context;
		mSharedPreferences = mContext.getSharedPreferences("config",
				Context.MODE_PRIVATE);
	}

	/**
	 * 获取蓝牙地址
	 */
	public String getBleAddress()
	{
		return mSharedPreferences.getString(BLE_ADDRESS, "");
	}

	/**
	 * 设置蓝牙地址
	 */
	public void setBleAddress(String ble_address)
	{
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(BLE_ADDRESS, ble_address);
		// commit() writes to disk on the calling thread before returning. Its boolean result is
		// ignored.
		editor.commit();
	}

	/**
	 * 获取自动连接
	 */
	public boolean getAutoConnect()
	{
		// Defaults to true, so auto-connect is on until it is explicitly turned off.
		return mSharedPreferences.getBoolean(AUTO_CONNECT, true);
	}

	/**
	 * 设置自动连接
	 */
	public void setAutoConnect(boolean auto_connect)
	{
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(AUTO_CONNECT, auto_connect);
		editor.commit();
	}

	/**
	 * 获取背景颜色
	 */
	public int getBackgroundColor()
	{
		// The colour int is ARGB, and the FF alpha byte makes the default fully opaque.
		return mSharedPreferences.getInt(BACKGROUND_COLOR, 0xFFF2F2F2);
	}

	/**
	 * 设置背景颜色
	 */
	public void setBackgroundColor(int background_color)
	{
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(BACKGROUND_COLOR, background_color);
		editor.commit();
	}
}
