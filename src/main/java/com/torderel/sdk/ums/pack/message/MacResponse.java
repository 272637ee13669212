/*
 * Stores a MAC result and a devSeri value as strings through setters, and toString prints both,
 * one per line after a leading newline.
 */
package com.torderel.sdk.ums.pack.message;

public class MacResponse extends PackResponse {

	private String macResult;

	private String devSeri;

	public void setMacResult(String macResult) {
		this.macResult = macResult;
	}

	public void setDevSeri(String devSeri) {
		this.devSeri = devSeri;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("\nmacResult: ").append(macResult).append("\n");
		builder.append("devSeri: ").append(devSeri);
		return builder.toString();
	}

}
