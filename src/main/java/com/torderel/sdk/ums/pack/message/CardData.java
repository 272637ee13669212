/*
 * Holds the three hex strings that CardDataParser makes from a card body, set through setters, and
 * prints them on labeled lines after a leading newline. The class declares no getters.
 */
package com.torderel.sdk.ums.pack.message;

/**
 * 密文数据
 */
public class CardData extends PackResponse {

	private String cardFirst6;
	private String cardLast4;
	private String trackEncryption;

	public void setCardFirst6(String cardFirst6) {
		this.cardFirst6 = cardFirst6;
	}

	public void setCardLast4(String cardLast4) {
		this.cardLast4 = cardLast4;
	}

	public void setTrackEncryption(String trackEncryption) {
		this.trackEncryption = trackEncryption;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("\ncardFirst6: ").append(cardFirst6).append("\n");
		builder.append("cardLast4: ").append(cardLast4).append("\n");
		builder.append("trackEncryption: ").append(trackEncryption);
		return builder.toString();
	}

}
