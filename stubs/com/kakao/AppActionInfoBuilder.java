// Stand-in for the KakaoLink SDK: an app link's Android params.
package com.kakao;

public class AppActionInfoBuilder extends AppActionBuilder
{
	public static AppActionInfoBuilder createAndroidActionInfoBuilder() { return new AppActionInfoBuilder(); }

	public AppActionInfoBuilder setExecuteParam(String param) throws KakaoParameterException {
		params += KakaoTalkLinkMessageBuilder.param("executeparam", param);
		return this;
	}

	public AppActionInfoBuilder setMarketParam(String param) throws KakaoParameterException {
		params += KakaoTalkLinkMessageBuilder.param("marketparam", param);
		return this;
	}
}
