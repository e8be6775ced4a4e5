/*
 * Bridges a Unity game to Android services: in-app billing, the clipboard, a device identifier,
 * toasts and KakaoTalk invitations. onCreate starts billing setup, and its callback queries the
 * inventory and consumes any leftover cube purchases. RequestCashItem starts a purchase whose
 * listener reports "sku,orderId,token" to Unity and then consumes it. Calls that may arrive on
 * other threads post codes to MainHandler, which runs toasts, Kakao sends and Unity callbacks on
 * the main thread. The static inst and handler are set in onCreate, so GetInstance and SendHandler
 * need onCreate to have run first.
 */
package com.welrorel.blitz;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.kakao.AppActionBuilder;
import com.kakao.AppActionInfoBuilder;
import com.kakao.KakaoLink;
import com.kakao.KakaoParameterException;
import com.kakao.KakaoTalkLinkMessageBuilder;
import com.welrorel.blitz.util.IabHelper;
import com.welrorel.blitz.util.IabResult;
import com.welrorel.blitz.util.Inventory;
import com.welrorel.blitz.util.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.UUID;

public class MainActivity extends UnityPlayerActivity
{
	/**
	 * Set in onCreate and read through GetInstance, which returns null before the first onCreate.
	 */
	private static MainActivity inst = null;    // 싱글톤으로 작성 (App에서 참조를 위한 함수)    
	/**
	 * Created in onCreate on the main thread, so the no-argument Handler constructor binds it to
	 * the main looper and messages posted from any thread are handled there.
	 */
	static MainHandler handler;
	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    
		
	// The helper object
	IabHelper mHelper;
	
	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;
	
	static Context mContext;
	
	/**
	 * Product id chosen by RequestCashItem and read by RequestBuy, so the two must run in that
	 * order.
	 */
	String m_szCashItem = "";
	/**
	 * Kept in a field so the UI-thread Runnable in ClipBoard reads it when it runs; a second call
	 * before then makes both copies use the newer text.
	 */
	String m_szSearial = "";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inst = this;
		// UI를 핸들링 도와주는 핸들러를 생성
		handler = new MainHandler();
		
		// compute your public key and store it in base64EncodedPublicKey
		String base64EncodedPublicKey ="MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgkH/fnImFtTrhcfemBmw5AWEybUxqURLFQbWeZqyJFcQ7M9+r4ihP/zSPWYJCz4AKEToj/FNMAzKY+feO41tbOf0H9Dz7BkCW1jwJCNDXpZV/RZj+isnCkN5QHcIeOYI3H++ooEayNUDoISfgcaxeDKHwVe64DFXVS87xkLLIU+/SmMaXE/YJ9Z+EfWlW3a7u/hyNttF0nYBYkyBrQ5CufrmlkMg2qW5079fBqx/WK+aQy1RFctr9x7EA+0hTfGH/4Vn8XqShJyh3uuBAvzi3tbNrG/SADFK/43X6tEE0uVNZgbOVajfIFNjiJcjIQ5rM8KLDgIeGXuNVKaFzpIM/QIDAQAB";
		
		if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
			throw new RuntimeException("Please put your app's public key in MainActivity.java. See README.");
		}
		getPackageName().startsWith("com.welrorel.blitz");
		
		mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);
        //결제 초기화부터 시도
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			// Runs once setup ends; the inventory query is attempted even when setup failed, and
			// any exception it throws is logged rather than passed on.
			public void onIabSetupFinished(IabResult result) {
				Log.v("My Log", "Setup finished.");
				if (!result.isSuccess()) {
					Log.v("My Log", "Problem setting up in-app billing: " + result);
				}
				// 설정 결과와 관계없이 보유 중인 아이템 목록을 조회하여
				// 소비되지 않은 구매를 처리한다.
				try {
					// mHelper is null once BillingRelease has run, so a setup that finishes after
					// onDestroy skips the query.
					if(mHelper != null)
						mHelper.queryInventoryAsync(mGotInventoryListener);
					}
					catch (Exception e) {
						Log.v("My Log", "Setup Err = " + e);
					}
			}
		}); 
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// onPause and onResume only log; billing state is untouched by them.
		SendUnityLog("onPause Chk");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		SendUnityLog("onResume Chk");
	}
	
	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	public void onDestroy() {
		super.onDestroy();
		SendUnityLog("onDestroy Chk");
		// Runs after the Unity activity's own teardown; afterwards mHelper is null.
		BillingRelease();
	}
	
	
	
	
	void BillingRelease()
	{
		if (mHelper != null) { mHelper.dispose(); }
		mHelper = null;
	}
	
	
	// 보유 중인 아이템 조회가 끝났을 때 호출되는 콜백함수
	// 소비되지 않은 큐브 구매가 있으면 소비한다.
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Returns without consuming anything when the query fails. Otherwise it checks the four
		// cube products in turn through the shared SKU field and starts an asynchronous consume
		// for each one that has a purchase, each reporting to mConsumeFinishedListener. Purchases
		// of any other product are left as they are.
		public void onQueryInventoryFinished(IabResult result,Inventory inventory) {
				SendUnityLog("Query inventory finished.");
				if (result.isFailure()) { 
					return;
				}				
				SendUnityLog("Query inventory Success");				
				
				SKU = "com.welrorel.blitz.cube10";
				Purchase cubePurchase = inventory.getPurchase(SKU);
				if(cubePurchase != null && verifyDeveloperPayload(cubePurchase))
				{
					mHelper.consumeAsync(inventory.getPurchase(SKU), mConsumeFinishedListener);
				}
				
				SKU = "com.welrorel.blitz.cube30";
				cubePurchase = inventory.getPurchase(SKU);
				if(cubePurchase != null && verifyDeveloperPayload(cubePurchase))
				{
					mHelper.consumeAsync(inventory.getPurchase(SKU), mConsumeFinishedListener);
				}
				
				SKU = "com.welrorel.blitz.cube50";
				cubePurchase = inventory.getPurchase(SKU);
				if(cubePurchase != null && verifyDeveloperPayload(cubePurchase))
				{
					mHelper.consumeAsync(inventory.getPurchase(SKU), mConsumeFinishedListener);
				}
				
				SKU = "com.welrorel.blitz.cube100";
				cubePurchase = inventory.getPurchase(SKU);
				if(cubePurchase != null && verifyDeveloperPayload(cubePurchase))
				{
					mHelper.consumeAsync(inventory.getPurchase(SKU), mConsumeFinishedListener);
				}				
		}
	};
	
	/**
	 * Scratch field reused by the inventory listener for each product id; after a successful query
	 * it holds the last id checked, the cube100 one.
	 */
	String SKU = "";
		
		
	public void GCMRgisterDevice(String sender)
	{
		
	}
	
	public void GCMLoadLastMessage()
	{
		
	}
	
	public static MainActivity GetInstance() {
		return inst;
	}
	
	public boolean checkPlayServices() {
		return true;
	}
	
	/**
	 * Builds a stable per-device id from three hashes: the telephony device id and SIM serial
	 * hashes form the high and low 32 bits of the most significant half, and the Android id with a
	 * fixed suffix supplies the least significant half. For example, hashes 1 and 2 give most
	 * significant bits 0x0000000100000002. A null from either telephony call becomes the text
	 * "null" through string concatenation, so it still hashes to a fixed value.
	 */
	private String GetDevicesUUID(Context mContext)
	{
		TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;
			tmDevice = "" + tm.getDeviceId();
			tmSerial = "" + tm.getSimSerialNumber();
		androidId = "" + Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID)+ "infiniteblitz";

		UUID deviceUuid = new UUID((long)tmDevice.hashCode() <<32 | tmSerial.hashCode(), androidId.hashCode());

		return deviceUuid.toString();
	}
	
	/**
	 * Copies the serial as plain text labelled "Serial"; the clipboard service is used on the UI
	 * thread through runOnUiThread.
	 */
	public void ClipBoard(final String Searial) 
	{
		m_szSearial = Searial;
		runOnUiThread(new Runnable() {
			public void run() {
				((ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Serial", m_szSearial));
			}
		});
	}
	
	/**
	 * Computes the device id on the caller's thread and hands it to Unity's AndroidManager object
	 * through its SetUUID method.
	 */
	public void SendUUID()
	{
		// get UUID ...
		String UUID = GetDevicesUUID(MainActivity.this);
		// SetUUID
		UnityPlayer.UnitySendMessage("AndroidManager", "SetUUID", UUID);
	
	}
	
	/**
	 * Only writes to logcat under the tag My Log; nothing reaches Unity.
	 */
	public void SendUnityLog(final String szMsg) {
		Log.v("My Log", szMsg);
	}
	
	public void Test001() 
	{
		UnityPlayer.UnitySendMessage("AndroidManager", "Test02","");
	}
	
	//아래부분은 주로 다른 스레드에서 Toast 메시지를 보이려고 할 때 사용하면 편할 듯 합니다.
	void ShowToast() { SendHandler(2, "zzzzzzzz"); }	
	/**
	 * Posts code 3 so the Kakao invitation is built and sent on the main thread; the empty text
	 * means no payload is attached.
	 */
	void InviteKaKaoFriend()
	{		
		SendHandler(3, "");
	}
	
	
	void MakeToast(String szMsg) {
		Toast.makeText(this, szMsg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Posts code iwhat to MainHandler. For the empty literal it sends an empty message whose obj
	 * is null; otherwise msg travels as obj. The handled codes are 2 for a toast, 3 for a Kakao
	 * invite, 4 for a UUID toast and 14 for a purchase report to Unity.
	 */
	public void SendHandler(int iwhat, String msg)
	{
		if(msg == "")
			handler.sendEmptyMessage(iwhat);
		else
			handler.sendMessage(handler.obtainMessage(iwhat, msg));
	}
	
	/**
	 * Entry point for a purchase: it stores the product id and starts the flow at once.
	 */
	public void RequestCashItem(String item)
	{
		m_szCashItem = item;
		RequestBuy();
	}
	
	void RequestBuy()
	{
			try
			{
				String payload = "";
				// The flow runs under RC_REQUEST and reports to mPurchaseFinishedListener. A null
				// mHelper, as after onDestroy, or a helper IllegalStateException is caught below,
				// and the request is dropped with no message to the player.
				mHelper.launchPurchaseFlow(this, m_szCashItem, "inapp", RC_REQUEST, mPurchaseFinishedListener, payload);
			}
			catch(NullPointerException e){}
			catch(IllegalStateException e){}
	}
		
	
	// 결제 완료 후 콜백 함수
	// 결제에 성공 실패하건간에 이 함수가 호출된다. 그러니까 결과창에서 확인 버튼을 터치하면 이 함수가 실행된다.(결제 실패시에도 성공!)
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// A failed result or payload check shows the cancel toast through complain and stops. For
		// the four cube products, the report "sku,orderId,token" is posted with code 14 before
		// consumeAsync starts, so Unity hears of the purchase even if consumption later fails. A
		// purchase of any other product is neither reported nor consumed.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			SendUnityLog("Purchase finished: " + result + ", purchase: " + purchase);
			
			if (result.isFailure()) {
				complain("결제가 취소 되었습니다.");
				return;
			}
			
			if (!verifyDeveloperPayload(purchase)) {
				complain("결제가 취소 되었습니다.");
				return;
			}

			// 구매에 성공한 큐브 아이템을 Unity에 알리고 소비한다.
			if (purchase.getSku().equals("com.welrorel.blitz.cube10")) 
			{

				// 형식: sku,orderId,token
				SendHandler(14, purchase.getSku() + "," + purchase.getOrderId() + "," + purchase.getToken());
				
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				
				return;
			}
			
			if (purchase.getSku().equals("com.welrorel.blitz.cube30")) 
			{
				SendHandler(14, purchase.getSku() + "," + purchase.getOrderId() + "," + purchase.getToken());
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				return;
			}
			
			if (purchase.getSku().equals("com.welrorel.blitz.cube50")) 
			{
				SendHandler(14, purchase.getSku() + "," + purchase.getOrderId() + "," + purchase.getToken());
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				return;
			}
			
			if (purchase.getSku().equals("com.welrorel.blitz.cube100")) 
			{
				SendHandler(14, purchase.getSku() + "," + purchase.getOrderId() + "," + purchase.getToken());
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				return;
			}
		}
		
	};
	
	// 아이템 소비 완료 후 콜백 함수
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// A successful consume is only logged; a failed one shows the same cancel toast as a
		// failed purchase.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			SendUnityLog("Consumption finished. Purchase: " + purchase + ", result: " + result);
			
			if (result.isSuccess()) {
				SendUnityLog("Consumption successful. Provisioning.");
			}
			else {
				complain("결제가 취소 되었습니다.");
			}
			SendUnityLog("End consumption flow.");
		}
	};
	
	
	/**
	 * Returns true for every purchase, so each caller's payload check passes.
	 */
	boolean verifyDeveloperPayload(Purchase p)
	{
		p.getDeveloperPayload();
		return true;
	}	
	
	
	/**
	 * Gives the billing helper the first chance at the result; only results it does not claim go
	 * on to the Unity activity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		//작성한 요청 코드가 존재하지 않으면 onActivityResult 메소드를 호출합니다. 반드시 구매 정보를 받아온 시점에서 super.onActivityResult(...) 메소드를 오버라이딩한 메소드를 호출하는 코드는 반드시 추가되어야 합니다.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) 
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	
	/**
	 * Unknown codes fall through the switch and are ignored.
	 */
	class MainHandler extends Handler { 
		@Override 
		public void handleMessage(Message msg) { 
			
			switch(msg.what)
			{
				case 2:
					MakeToast((String)msg.obj);
				break;
				case 3:
					try 
					{
					// Gets the Kakao link from the application context, builds and sends the
					// invite, then replaces the builder with a fresh empty one; on a parameter
					// error the stack trace is printed and nothing more happens.
					kakaoLink = KakaoLink.getKakaoLink(getApplicationContext());
					Log.v("MyLog", "1111111111111111111111111111111" + kakaoLink);
	                kakaoTalkLinkMessageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();
	                sendKakaoTalkLink();	                
	                kakaoTalkLinkMessageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();	                				
					} 
					catch (KakaoParameterException e) 
					{
						e.printStackTrace();
					}
				break;
				case 4:
					MakeToast("My UUID is " + msg.obj);
				break;
				case 14:
					// 구매 정보(sku,orderId,token)를 Unity로 전달
					UnityPlayer.UnitySendMessage("AndroidManager", "CallbackProvideContent", (String)msg.obj);
				break;
			}
		} 
		
	};
	
	
	// 결제 실패시 콜백 레이어
	void complain(String message) 
	{ 
		SendHandler(2,message);
	}
	
	
	//카카오톡 메시지 보내기 시작 부분	
    private KakaoLink kakaoLink;
	private KakaoTalkLinkMessageBuilder kakaoTalkLinkMessageBuilder;
	
	
/**
 * Needs kakaoLink and kakaoTalkLinkMessageBuilder set first, as case 3 of MainHandler does. Adds
 * text, a 200 by 200 image and an app link whose Android action carries an execute parameter and a
 * store page for this package, then sends with this activity as context. A KakaoParameterException
 * from any step is logged and stops the remaining steps.
 */
private void sendKakaoTalkLink() {
	String szText = "[인피니트 블리츠]\n어이쿠!\n휴~\n으앗!\nㄷㄷㄷ;;\n으아아악!!";
	String szImageUrl = "http://www.gamestudio.example/notice/InfiniteBlitz/rnr_kakao.jpg";
	String szAppLink = "[인피니트 블리츠]게임 다운받기";

    try {
        kakaoTalkLinkMessageBuilder.addText(szText);      
        kakaoTalkLinkMessageBuilder.addImage(szImageUrl, 200, 200);
        kakaoTalkLinkMessageBuilder.addAppLink(szAppLink,
        new AppActionBuilder().addActionInfo(
        AppActionInfoBuilder.createAndroidActionInfoBuilder()
        .setExecuteParam("kakao<YOUR_KAKAO_APP_KEY>://kakaolink?execparamkey1=1111") //카카오톡 실행하였을때 넘겨 줄 파라미터
        .setMarketParam("market://details?id=com.welrorel.blitz")  //카카오톡 설치 페이지로 넘어 갔을때 추천 어플리케이션 패키지 명
        .build())
        .build());

        // 카카오톡 링크 전송
        kakaoLink.sendMessage(kakaoTalkLinkMessageBuilder.build(), this);

    } catch (KakaoParameterException e) {
        Log.v("MyLog", "sendKakaoTalkLink err = " + e);
        // 파라미터 오류
    }

}
	
	//카카오톡 메시지 보내기 끝 부분
}
