/*
 * Slices a device information body at fixed offsets into a DeviceInfo, converting each byte with
 * VolumeFrame.toHexByte and joining the results: 0 to 5 devhwID, 6 devPerStatus, 7 appEdition, 8
 * to 17 devUDID, 18 devState, 19 to 23 pubKeyId and 24 to 28 the session tag. buildHeader is
 * separate from parsing and returns 0xe1, 0x01 and the two length bytes.
 */
package com.torderel.sdk.ums.pack.parser;

import com.torderel.codec.VolumeFrame;
import com.torderel.sdk.ums.pack.message.DeviceInfo;

/**
 * 设备获取授权信息响应体解析
 */
public class DeviceInfoParser {

	// 响应头部
	private byte header = (byte) 0xe1;
	// 版本号
	private byte version = 0x01;
	// 数据长度
	private byte[] lengthBytes = new byte[2];

	public byte[] buildHeader() {
		// A new array on every call, so callers can change it without affecting this object.
		byte[] tmp = new byte[4];
		tmp[0] = header;
		tmp[1] = version;
		tmp[2] = lengthBytes[0];
		tmp[3] = lengthBytes[1];
		return tmp;
	}

	/**
	 * The body must hold at least 29 bytes or indexing throws, and bytes after index 28 are
	 * ignored.
	 */
	public static DeviceInfo parseDeviceInfo(byte[] bodyData) {

		DeviceInfo deviceInfo = new DeviceInfo();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 6; i++) {
			sb.append(VolumeFrame.toHexByte(Integer.valueOf(bodyData[i])));
		}
		deviceInfo.setDevhwID(sb.toString());
		sb.setLength(0);
		deviceInfo.setDevPerStatus(VolumeFrame.toHexByte(Integer.valueOf(bodyData[6])));
		deviceInfo.setAppEdition(VolumeFrame.toHexByte(Integer.valueOf(bodyData[7])));
		for (int i = 8; i < 18; i++) {
			sb.append(VolumeFrame.toHexByte(Integer.valueOf(bodyData[i])));
		}
		deviceInfo.setDevUDID(sb.toString());
		sb.setLength(0);
		deviceInfo.setDevState(VolumeFrame.toHexByte(Integer.valueOf(bodyData[18])));
		for (int i = 19; i < 24; i++) {
			sb.append(VolumeFrame.toHexByte(Integer.valueOf(bodyData[i])));
		}
		deviceInfo.setPubKeyId(sb.toString());
		sb.setLength(0);
		for (int i = 24; i < 29; i++) {
			sb.append(VolumeFrame.toHexByte(Integer.valueOf(bodyData[i])));
		}
		deviceInfo.setSessionTag(sb.toString());
		sb.setLength(0);
		return deviceInfo;
	}

}
