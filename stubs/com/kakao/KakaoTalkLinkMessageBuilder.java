// Stand-in for the KakaoLink SDK: puts a message's parts into one kakaolink: URI.
package com.kakao;

import android.net.Uri;

public class KakaoTalkLinkMessageBuilder
{
	private String uri = "kakaolink://send?";

	static String param(String name, String value) throws KakaoParameterException {
		if (value == null || value.isEmpty()) throw new KakaoParameterException(name + " is missing");
		return name + "=" + Uri.encode(value) + "&";
	}

	public void addText(String text) throws KakaoParameterException { uri += param("text", text); }

	public void addImage(String url, int width, int height) throws KakaoParameterException {
		uri += param("image", url) + param("width", "" + width) + param("height", "" + height);
	}

	public void addAppLink(String label, String appAction) throws KakaoParameterException { uri += param("applink", label) + appAction; }

	public String build() { return uri; }
}
