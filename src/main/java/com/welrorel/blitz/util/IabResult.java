/*
 * Pairs a billing response code with a message; only code 0 (IabHelper.OK) is success, and every
 * other code, negative ones included, is failure.
 */
package com.welrorel.blitz.util;

public class IabResult
{
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() { return mResponse == IabHelper.OK; }
	public boolean isFailure() { return !isSuccess(); }
	public String toString() { return "IabResult: " + mMessage + " (response: " + mResponse + ")"; }
}
