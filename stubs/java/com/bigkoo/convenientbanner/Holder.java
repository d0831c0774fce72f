/*
 * Stand-in for the ConvenientBanner library's page holder (small working replacement): builds one banner
 * page's view and fills it with that page's item.
 */
package com.bigkoo.convenientbanner;

import android.content.Context;
import android.view.View;

public interface Holder<T> {

    View createView(Context context);

    void UpdateUI(Context context, int position, T data);
}
