/*
 * Starts ManageService, waits until it has stored a session, and checks that it recorded an
 * installed package at version 1. It then opens a category list and checks the flag that package's
 * app row ends with.
 */
package com.fenvelio.knowall.appstore.ui.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.fenvelio.knowall.appstore.R;
import com.fenvelio.knowall.appstore.StoreTestBase;
import com.fenvelio.knowall.appstore.service.ManageService;
import com.fenvelio.knowall.appstore.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreServiceTest extends StoreTestBase {

    @Test
    public void serviceScansInstalledAppsAndFetchesSessionSoAnOlderAppOffersUpdate() {
        Robolectric.buildService(ManageService.class).create();
        waitFor(() -> !PreferenceUtils.getStringValue(PreferenceUtils.SESSION_I, "").isEmpty());
        // The package is recorded at version 1.
        assertEquals(1, (int) ManageService.installedMap.get("com.lanvezo.app"));

        CategoryAppActivity apps = open(new Intent(RuntimeEnvironment.getApplication(), CategoryAppActivity.class)
                .putExtra("id", "202").putExtra("title", "影音").putExtra("type", "0"));
        waitFor(() -> apps.appList != null);
        ListView list = apps.findViewById(R.id.common_list_view);
        // Row 1 + 3 (one header plus index 3) is bound so the adapter sets the fourth app's flag
        // before it is read.
        row(list, 1 + 3);
        assertEquals("Lanvezo 视频", apps.appList.get(3).getName());
        // The bound row leaves that app with flag 8.
        assertEquals(8, apps.appList.get(3).getFlag());
    }
}
