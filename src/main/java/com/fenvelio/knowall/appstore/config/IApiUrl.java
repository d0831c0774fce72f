/*
 * Builds every endpoint from HOST by plain concatenation, so all paths share one base. As
 * interface fields built from constant expressions, they are compile-time constants that get
 * inlined where they are used.
 */
package com.fenvelio.knowall.appstore.config;

/** The store service's endpoints; HttpUtils sends them to the `lanvezo.server` base when it is set. */
public interface IApiUrl {
	String HOST = "http://store.example";

	String URL_SESSION = HOST + "/store/session";
	String URL_COLUMNS = HOST + "/store/columns";
	String URL_CATEGORIES = HOST + "/store/categories";
	String URL_COLUMN_APPS = HOST + "/store/columnApps";
	String URL_CATEGORY_APPS = HOST + "/store/categoryApps";
	String URL_APPINFO = HOST + "/store/appInfo";
	String URL_VIDEOS = HOST + "/store/videos";
	String URL_CLIENT_LOG = HOST + "/store/clientLog";
}
