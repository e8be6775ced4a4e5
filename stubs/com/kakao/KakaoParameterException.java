// Stand-in for the KakaoLink SDK: a message's part is missing.
package com.kakao;

public class KakaoParameterException extends Exception
{
	public KakaoParameterException(String message) { super(message); }
}
