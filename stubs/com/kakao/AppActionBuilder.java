// Stand-in for the KakaoLink SDK: an app link's params.
package com.kakao;

public class AppActionBuilder
{
	String params = "";

	public AppActionBuilder addActionInfo(String actionInfo) { params += actionInfo; return this; }
	public String build() { return params; }
}
