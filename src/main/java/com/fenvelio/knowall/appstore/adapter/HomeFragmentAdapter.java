package com.fenvelio.knowall.appstore.adapter;

/** Named by the store's home screen, which keeps a field of this type and uses none of it. */
public class HomeFragmentAdapter {
}
