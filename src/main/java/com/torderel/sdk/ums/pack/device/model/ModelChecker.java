/*
 * Static predicates that compare Build.MODEL with fixed lists of model strings, using exact
 * case-sensitive equality. AudioReceiver calls both on every batch to choose decodeFrames over
 * decodeLevels.
 */
package com.torderel.sdk.ums.pack.device.model;

import android.os.Build;

/**
 * 机型检测
 */
public final class ModelChecker {

	/**
	 * Returns true only for an exact match with one listed string, so a different case or an extra
	 * suffix gives false.
	 */
	public static boolean isGalaxyS3Series() {
		boolean flag = false;
		String model = Build.MODEL;
		if (model.equals("GT-I9300")
				|| model.equals("SCH-I939")
				|| model.equals("GT-I9308")
				|| model.equals("SHV-E210S") || model.equals("SHV-E210L") || model.equals("SHV-E210K") || model.equals("SHV-E170K")
				|| model.equals("SHV-E170S") || model.equals("SHV-E170L") || model.equals("SCH-I535") || model.equals("SCH-R530")
				|| model.equals("SPH-L710") || model.equals("SGH-I747") || model.equals("SCH-T999") || model.equals("SGH_T999")
				|| model.equals("GT-T999") || model.equals("SC-06D")) {
			flag = true;
		}
		return flag;
	}

	/**
	 * Uses the same exact-match test against a two-entry list.
	 */
	public static boolean isGalaxyBeamSeries() {
		boolean flag = false;
		String model = Build.MODEL;
		if (model.equals("GT-I9268") || model.equals("GT-I9260")) {
			flag = true;
		}
		return flag;

	}
}
