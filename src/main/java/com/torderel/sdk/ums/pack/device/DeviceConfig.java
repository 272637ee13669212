/*
 * Holds three shared static thresholds that start at 1000. applyModelSettings overrides some of
 * them when Build.MODEL exactly matches one of three model strings, so the overrides take effect
 * only after it is called.
 */
package com.torderel.sdk.ums.pack.device;

import android.os.Build;

/**
 * 不同手机的参数配置
 */
public class DeviceConfig {

	static public int thresholdA = 1000;
	static public int thresholdB = 1000;
	static public int thresholdC = 1000;

	static public String model = Build.MODEL;

	/**
	 * The three checks are separate ifs using case-sensitive equality, and an unmatched model
	 * leaves the fields as they are.
	 */
	static public void applyModelSettings() {
		System.out.println("MODEL_NUMBER: " + model);

		if (model.equals("M040")) {
			thresholdA = 100;
			thresholdB = 100;
			thresholdC = 0;
		}

		if (model.equals("HUAWEI Y210S")) {
			thresholdB = 2000;
			thresholdC = 2000;
		}

		if (model.equals("PC36100")) {
			thresholdA = 100;
			thresholdB = 100;
			thresholdC = 0;
		}

	}

}
