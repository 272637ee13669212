/*
 * Splits a key update body: the first 6 bytes become devID and every remaining byte becomes
 * pubKey, each byte converted with VolumeFrame.toHexByte and joined.
 */
package com.torderel.sdk.ums.pack.parser;

import com.torderel.codec.VolumeFrame;
import com.torderel.sdk.ums.pack.message.DeviceKey;

/**
 * 密钥更新数据解析
 */
public class DeviceKeyParser {

	public static DeviceKey parseDeviceKey(byte[] bodyData) {
		DeviceKey deviceKey = new DeviceKey();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 6; i++) {
			sb.append(VolumeFrame.toHexByte(Integer.valueOf(bodyData[i])));
		}
		deviceKey.setDevID(sb.toString());
		sb.setLength(0);
		// The key length follows bodyData.length. A 6-byte body gives a key with no bytes, and
		// fewer than 6 bytes throws in the first loop.
		for (int i = 6; i < bodyData.length; i++) {
			sb.append(VolumeFrame.toHexByte(Integer.valueOf(bodyData[i])));
		}
		deviceKey.setPubKey(sb.toString());
		sb.setLength(0);
		return deviceKey;
	}

}
