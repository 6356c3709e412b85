/*
 * Holds a fixed public array of key code strings for other classes to read.
 */
package com.ixsalia.config;

public class KeyCodes {

	/**
	 * 存放key码
	 */
	public static final String[] values = new String[] {
		"ddssssszzzzzeeeeec",
		"ddssssseeeeezzzzzc",
		"ddssssszzzzzc",
		"ddssssseeeeec",
		"",
	};
}
