/*
 * Holds the device information reply as hex text, each field filled by DeviceInfoParser from a
 * fixed range of body offsets. Fields are written only through setters, and toString lists six of
 * them, one per line after a leading newline.
 */
package com.torderel.sdk.ums.pack.message;

/**
 * 设备获取授权信息响应体
 */
public class DeviceInfo extends PackResponse {

	private String devhwID;
	private String devPerStatus;
	private String appEdition;
	private String devUDID;
	private String devState;
	private String pubKeyId;
	// 不参与 toString 输出
	private String sessionTag;

	public void setSessionTag(String sessionTag) {
		this.sessionTag = sessionTag;
	}

	public void setDevhwID(String devhwID) {
		this.devhwID = devhwID;
	}

	public void setDevPerStatus(String devPerStatus) {
		this.devPerStatus = devPerStatus;
	}

	public void setAppEdition(String appEdition) {
		this.appEdition = appEdition;
	}

	public void setDevUDID(String devUDID) {
		this.devUDID = devUDID;
	}

	public void setDevState(String devState) {
		this.devState = devState;
	}

	public void setPubKeyId(String pubKeyId) {
		this.pubKeyId = pubKeyId;
	}

	/**
	 * A field that was never set prints as null, because StringBuilder.append(String) writes that
	 * for null.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("\ndevhwID: ").append(devhwID).append("\n");
		builder.append("devPerStatus: ").append(devPerStatus).append("\n");
		builder.append("appEdition: ").append(appEdition).append("\n");
		builder.append("devUDID: ").append(devUDID).append("\n");
		builder.append("devState: ").append(devState).append("\n");
		builder.append("pubKeyId: ").append(pubKeyId);
		return builder.toString();
	}

}
