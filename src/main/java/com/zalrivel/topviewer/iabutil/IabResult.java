/*
 * Pairs a response code with a message for billing listeners: a given message gets the code's
 * description appended, so (-1005, "User canceled.") reads "User canceled. (response: -1005:User
 * cancelled)", while a null or blank message becomes the description alone.
 */
package com.zalrivel.topviewer.iabutil;

/**
 * Result of an in-app billing operation: a response code (0 = success) and a message.
 */
public class IabResult {
	private int _response;
	private String _message;

	public IabResult(int response, String message) {
		_response = response;
		if (message == null || message.trim().length() == 0) {
			_message = IabHelper.getResponseDesc(response);
		}
		else {
			_message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
		}
	}

	public int getResponse() { return _response; }
	public String getMessage() { return _message; }
	public boolean isSuccess() { return _response == IabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString() { return "IabResult: " + getMessage(); }
}
