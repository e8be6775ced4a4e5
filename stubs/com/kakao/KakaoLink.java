// Stand-in for the KakaoLink SDK: starts KakaoTalk (not rebuilt) with a message's URI.
package com.kakao;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class KakaoLink
{
	public static KakaoLink getKakaoLink(Context context) throws KakaoParameterException { return new KakaoLink(); }

	public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() { return new KakaoTalkLinkMessageBuilder(); }

	public void sendMessage(String linkMessage, Context context) { context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkMessage))); }
}
