/*
 * Holds a device id and a public key as hex text, set by DeviceKeyParser, and prints both on
 * labeled lines.
 */
package com.torderel.sdk.ums.pack.message;

/**
 * 密钥更新
 */
public class DeviceKey extends PackResponse {

	private String devID;
	private String pubKey;

	public void setDevID(String devID) {
		this.devID = devID;
	}

	public void setPubKey(String pubKey) {
		this.pubKey = pubKey;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("\ndevID: ").append(devID).append("\n");
		builder.append("pubKey: ").append(pubKey);
		return builder.toString();
	}

}
