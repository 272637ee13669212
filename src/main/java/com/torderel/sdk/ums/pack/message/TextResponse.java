/*
 * Holds one text value; toString prints only a newline, the label and that text, without status or
 * type, and prints "null" if no text was set.
 */
package com.torderel.sdk.ums.pack.message;

/**
 * 文本响应，如 PIN 输入结果的十六进制串
 */
public class TextResponse extends PackResponse {

	private String text;

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("\ntext: ").append(text);
		return builder.toString();
	}

}
