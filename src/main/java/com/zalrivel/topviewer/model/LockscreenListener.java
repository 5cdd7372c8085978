/*
 * Keeps one lazily created shared instance whose listener callers set and fetch later;
 * getMListener returns null until setMListener has run.
 */
package com.zalrivel.topviewer.model;

public class LockscreenListener {
	
	public interface onSuccessListener {
		void onUnlockSuccess();
		void isEnableSuccess();
		void onCancel();
	}
	
	private static LockscreenListener mLockscreenListener;

	private onSuccessListener mListener;
	
	public void setMListener(onSuccessListener mListener) {
		this.mListener = mListener;
	}

	public onSuccessListener getMListener() {
		return mListener;
	}

	public static LockscreenListener getInstance() {
		if (mLockscreenListener == null) {
			mLockscreenListener = new LockscreenListener();
		}

		return mLockscreenListener;
	}
}
