/*
 * A two-way callback for a confirm or decline choice, used by VideoAlertHelper's alerts.
 */
package com.lanvezo.app.dialog;

public interface OkCancelListener {
	void onOk();

	void onCancel();

}
