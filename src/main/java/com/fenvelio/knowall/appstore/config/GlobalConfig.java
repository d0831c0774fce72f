/*
 * PAGE_SIZE is static but not final, so code can change it at run time.
 */
package com.fenvelio.knowall.appstore.config;

public class GlobalConfig {
	/** Apps per page; a multiple of 6, because the home list groups a page into rows of six. */
	public static int PAGE_SIZE = 12;
}
