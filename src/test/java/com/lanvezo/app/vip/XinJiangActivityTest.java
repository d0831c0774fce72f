/*
 * Tests the product subscription screen against the stub server's account state: ordering,
 * refunding, refusals, network failures and an expired session. Each flow opens the screen and
 * finds a group's first product row in the expandable list. It then taps the row's button,
 * confirms the dialog and waits for the server's answer. The answer shows as a new dialog, a
 * toast, a changed button image or a changed activityFlag on the server's user. The screen field
 * always holds the most recently opened screen, and the helpers and the result checks read it.
 */
package com.lanvezo.app.vip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.lanvezo.app.R;
import com.lanvezo.app.activity.XinJiangActivity;
import com.lanvezo.stubserver.AccountApi;
import com.lanvezo.testing.TestServer;
import com.lanvezo.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class XinJiangActivityTest extends VipTestBase {
    private XinJiangActivity screen;

    private ExpandableListView open() {
        // Each call builds a fresh screen, so rows found before belong to the old one; the product
        // groups come from the server, hence the wait for an adapter and laid-out rows.
        screen = Robolectric.buildActivity(XinJiangActivity.class).setup().get();
        ExpandableListView list = screen.findViewById(R.id.list);
        Wait.until("product groups", () -> list.getExpandableListAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    /** The shown row of a group's first product. */
    private static View row(ExpandableListView list, int group) {
        // A ListView's child views cover only the visible rows, so the flat position is shifted by
        // the first visible one. With both groups expanded and one product in group 0, group 1's
        // first product is flat position 3 (header, product, header, product) and, unscrolled,
        // child 3. A row scrolled out of view gives null.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    private static int image(View row) {
        // The resource id the button's image was created from; comparing it with R.drawable values
        // reads the product's state.
        return shadowOf(((ImageView) row.findViewById(R.id.btn)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the row's button; the confirm dialog's text. */
    private static String tap(View row) {
        // The confirm dialog must open and be showing, and its mytext line says what the tap will
        // do.
        row.findViewById(R.id.btn).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return text(d.findViewById(R.id.mytext));
    }

    private static Dialog confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns the closed confirm dialog so answerDialog can tell the answer's dialog apart
        // from it.
        d.findViewById(R.id.confirmName).performClick();
        assertFalse(d.isShowing());
        return d;
    }

    /** Waits for the answer's dialog (a new one of this screen's kind); its text. */
    private static String answerDialog(Dialog asked) {
        // It must be a dialog other than the confirmed one and must have a mytext view, so
        // unrelated dialogs don't count.
        Wait.until("answer dialog", () -> ShadowDialog.getLatestDialog() != asked
                && ShadowDialog.getLatestDialog().findViewById(R.id.mytext) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, d.findViewById(R.id.cancelName).getVisibility());
        return text(d.findViewById(R.id.mytext));
    }

    @Test
    public void subscribeThenRefundAfterCarrierConfirms() {
        AccountApi.User u = login(true);
        ExpandableListView list = open();
        // Both product groups load expanded; group 0's first row carries the visible tag, and
        // group 1's first product can be ordered.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.child_tag1).getVisibility());
        assertEquals(R.drawable.dinggou, image(row(list, 1)));

        assertEquals(screen.getString(R.string.subscribe), tap(row(list, 1)));
        confirm();
        // Ordering is asynchronous: the server's user moves to SERVICE_PAYING, the row switches to
        // the buying image with its button disabled, and the screen sets RESULT_OK.
        Wait.until("ordering", () -> "SERVICE_PAYING".equals(u.activityFlag) && image(row(list, 1)) == R.drawable.buying);
        assertFalse(row(list, 1).findViewById(R.id.btn).isEnabled());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Once the carrier confirms, a reopened screen lists only the subscription, which offers a
        // refund.
        server.vip.carrierConfirm(u);
        open();
        ExpandableListView mine = screen.findViewById(R.id.list);
        assertEquals(1, mine.getExpandableListAdapter().getGroupCount());
        assertEquals(R.drawable.tuiding, image(row(mine, 0)));
        assertEquals(screen.getString(R.string.unsubscribe), tap(row(mine, 0)));
        confirm();
        // Refunding mirrors ordering: SERVICE_REFUNDING on the server, the tuidinging image and a
        // disabled button.
        Wait.until("refunding", () -> "SERVICE_REFUNDING".equals(u.activityFlag) && image(row(mine, 0)) == R.drawable.tuidinging);
        assertFalse(row(mine, 0).findViewById(R.id.btn).isEnabled());
    }

    @Test
    public void refusedAnswersShowDialogsOrToast() {
        login(false);
        ExpandableListView list = open();
        tap(row(list, 1));
        // Without the product, the server refuses the number as not the carrier's in a one-button
        // dialog, and the row can still be ordered.
        assertEquals(screen.getString(R.string.not_liantong_mobile), answerDialog(confirm()));
        assertEquals(R.drawable.dinggou, image(row(list, 1)));

        // unreachable: no order is taken (nothing changes); later the carrier asks to retry
        AccountApi.User u = login(true);
        ExpandableListView buy = open();
        serverUnreachable();
        tap(row(buy, 1));
        confirm();
        Wait.until("network toast", () -> screen.getString(R.string.httpError).equals(toast()));
        assertEquals(R.drawable.dinggou, image(row(buy, 1)));
        // start() only creates the server once, so here it just points lanvezo.server back at the
        // running one.
        TestServer.start();
        // With the flag already SERVICE_PAY, ordering again is answered with a retry dialog.
        u.activityFlag = "SERVICE_PAY";
        tap(row(buy, 1));
        assertEquals(screen.getString(R.string.retry), answerDialog(confirm()));

        ExpandableListView mine = open();
        serverUnreachable();
        // Clears the earlier httpError toast so the wait below only passes on a new one.
        ShadowToast.reset();
        tap(row(mine, 0));
        confirm();
        Wait.until("network toast", () -> screen.getString(R.string.httpError).equals(toast()));
        assertEquals(R.drawable.tuiding, image(row(mine, 0)));
        // The refund never reached the server, so the flag is unchanged.
        assertEquals("SERVICE_PAY", u.activityFlag);
    }

    @Test
    public void otherRefusalsLeaveProductAsItWas() {
        AccountApi.User u = login(true);
        ExpandableListView buy = open();
        // Dropping the user's tokens on the server expires the session between opening the screen
        // and ordering.
        u.tokens.clear();
        tap(row(buy, 1));
        confirm();
        waitToast("登录已失效，请重新登录");
        assertEquals(R.drawable.dinggou, image(row(buy, 1)));
        // A refused order leaves the result canceled, unlike the accepted one.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        // a subscriber whose number is no longer the carrier's
        login(false).activityFlag = "SERVICE_PAY";
        ExpandableListView mine = open();
        tap(row(mine, 0));
        confirm();
        waitToast("非联通用户");
        assertEquals(R.drawable.tuiding, image(row(mine, 0)));
    }

    @Test
    public void emptyWithoutLoginAndToastOnSyncFailure() {
        screen = Robolectric.buildActivity(XinJiangActivity.class).setup().get();
        // Without login no products are requested: there is no adapter and no toast.
        assertNull(((ExpandableListView) screen.findViewById(R.id.list)).getExpandableListAdapter());
        assertNull(toast());

        // With the session expired before opening, the user refresh on start fails with a toast,
        // and the left button still closes the screen.
        login(true).tokens.clear();
        screen = Robolectric.buildActivity(XinJiangActivity.class).setup().get();
        waitToast("刷新用户信息失败[登录已失效，请重新登录]");
        screen.findViewById(R.id.btn_left).performClick();
        assertTrue(screen.isFinishing());
    }
}
