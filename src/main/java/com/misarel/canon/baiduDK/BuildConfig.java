package com.misarel.canon.baiduDK;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
