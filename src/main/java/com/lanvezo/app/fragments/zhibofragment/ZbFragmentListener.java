/*
 * Callbacks from ZbFragment to its host activity: entry selection and loading changes.
 */
package com.lanvezo.app.fragments.zhibofragment;

public abstract interface ZbFragmentListener {

	public abstract void onContentSelected(int tid, String title);

	public abstract void setLoading(boolean loading);
}
