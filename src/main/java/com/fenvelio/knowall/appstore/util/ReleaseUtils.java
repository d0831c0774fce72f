/*
 * Closes streams without letting a failure in close replace the result or exception of the code
 * that used them.
 */
package com.fenvelio.knowall.appstore.util;

import java.io.IOException;
import java.io.InputStream;

public class ReleaseUtils {
	/** Closes the stream quietly; null is accepted. */
	public static void releaseInputstream(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				// nothing left to release
			}
		}
	}
}
