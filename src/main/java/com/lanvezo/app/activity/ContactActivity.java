package com.lanvezo.app.activity;

import android.app.Activity;

/** The screen WebViewActivity opens on leaving a page started with flag 1; the code gives it no content. */
public class ContactActivity extends Activity {
}
