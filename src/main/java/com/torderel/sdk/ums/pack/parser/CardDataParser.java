/*
 * Cuts a card body at fixed offsets: bytes 0 to 2 go to cardFirst6, bytes 3 to 4 to cardLast4, and
 * the 128 bytes 5 to 132 to trackEncryption. Each byte is converted with VolumeFrame.toHexByte and
 * the results are joined.
 */
package com.torderel.sdk.ums.pack.parser;

import com.torderel.codec.VolumeFrame;
import com.torderel.sdk.ums.pack.message.CardData;

/**
 * 密文数据解析
 */
public class CardDataParser {

	/**
	 * The body must hold at least 133 bytes or indexing throws, and bytes after index 132 are
	 * ignored. One StringBuffer is emptied with setLength(0) between fields.
	 */
	public static CardData parseCardData(byte[] bodyData) {
		CardData cardData = new CardData();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 3; i++) {
			sb.append(VolumeFrame.toHexByte(Integer.valueOf(bodyData[i])));
		}
		cardData.setCardFirst6(sb.toString());
		sb.setLength(0);
		for (int i = 3; i < 5; i++) {
			sb.append(VolumeFrame.toHexByte(Integer.valueOf(bodyData[i])));
		}
		cardData.setCardLast4(sb.toString());
		sb.setLength(0);
		for (int i = 5; i < 133; i++) {
			sb.append(VolumeFrame.toHexByte(Integer.valueOf(bodyData[i])));
		}
		cardData.setTrackEncryption(sb.toString());
		sb.setLength(0);
		return cardData;
	}

}
