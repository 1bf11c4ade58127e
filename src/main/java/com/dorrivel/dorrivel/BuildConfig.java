package com.dorrivel.dorrivel;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
