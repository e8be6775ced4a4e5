// Stand-in for the Unity engine, which isn't rebuilt: it logs what the game is sent (tag "Unity").
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
	public static void UnitySendMessage(String gameObject, String method, String arg) {
		Log.i("Unity", gameObject + "." + method + "(" + arg + ")");
	}
}
