/*
 * Shared harness for the tests and a manual driver. start() registers a new store as the binder
 * that binding to the billing package gets, builds the activity and drains the loopers so setup
 * has finished. run() then replays calls from a system property, prints what they started, toasted
 * or copied, and cancels each purchase screen.
 */
package com.welrorel.blitz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;

// The start: Unity calls what -Dcalls lists ("Method:arg;Method"); the store's purchase screen is answered unpaid.
@RunWith(RobolectricTestRunner.class)
public class UnityHost
{
	/**
	 * Replaced on every start(), so each test sees the store of its own activity.
	 */
	static IInAppBillingService.Stub store;

	static MainActivity start() {
		store = new IInAppBillingService.Stub(RuntimeEnvironment.getApplication());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "billing"), store);
		Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		return MainActivity.GetInstance();
	}

	static void settle() {
		// Three passes, because a task on one looper can post to another, e.g. a worker query
		// posting its answer to the main looper, which may post a consume back.
		for (int i = 0; i < 3; i++)
			for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		MainActivity activity = start();
		// For example, -Dcalls="ClipBoard:AB12;ShowToast" gives ["ClipBoard","AB12"] and
		// ["ShowToast"]; the limit of 2 keeps any further colons in the argument.
		for (String call : System.getProperty("calls", "").split(";")) {
			String[] parts = call.split(":", 2);
			System.out.println("Unity calls " + call);
			for (Method method : MainActivity.class.getDeclaredMethods())
				if (method.getName().equals(parts[0])) {
					method.setAccessible(true);
					// Every declared method with that name is invoked. copyOfRange pads with null,
					// so a one-parameter method called without an argument gets null, and a method
					// with no parameters gets an empty array.
					method.invoke(activity, Arrays.copyOfRange(parts, 1, 1 + method.getParameterCount()));
				}
			settle();
			for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; settle()) {
				System.out.println("started " + Uri.decode(started.toUri(0)));
				if (started.getAction().endsWith("PURCHASE")) {
					int request = shadowOf(activity).getLastIntentSenderRequest().requestCode;
					System.out.println("the purchase screen answers request " + request + ": RESULT_CANCELED");
					activity.onActivityResult(request, Activity.RESULT_CANCELED, null);
				}
			}
			if (ShadowToast.getLatestToast() != null) System.out.println("toast " + ShadowToast.getTextOfLatestToast());
			// Cleared so that the next call's check sees only its own toast.
			ShadowToast.reset();
		}
		var clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
		if (clip != null) System.out.println("clipboard " + clip.getItemAt(0).getText());
	}
}
