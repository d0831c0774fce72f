/*
 * Callbacks a screen implements to follow downloads and installs; DownChangeReceiver calls the
 * matching method on every filled listener slot, once per broadcast.
 */
package com.fenvelio.knowall.appstore.down;

/** The download manager's events, handed on by DownChangeReceiver; each names the package (start: the URL). */
public interface DownChangeListener {
	void onDownStart(String url);

	void onDownConnecting(String apk);

	/**
	 * finished and total are bytes and speed is bytes per second; total is -1 when the server sent
	 * no length.
	 */
	void onDownProcessing(String apk, long finished, long total, long speed);

	void onDownPause(String apk);

	void onDownSuccess(String apk);

	void onDownCreate(String apk);

	void onDownDelete(String apk);

	void onInstallSuccess(String apk);

	void onDownFailed(String apk);

	void onDownWaiting(String apk);
}
