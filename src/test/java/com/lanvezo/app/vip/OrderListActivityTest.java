/*
 * Checks the order history screen against orders created directly on the server. It covers paging
 * as the list is dragged up, cell contents, the logged-out and failed-load paths, retry from the
 * error view, and pull-to-refresh. One order is marked paid by posting the notification a payment
 * service would send.
 */
package com.lanvezo.app.vip;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;

import com.lanvezo.app.R;
import com.lanvezo.app.activity.OrderListActivity;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.stubserver.AccountApi;
import com.lanvezo.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class OrderListActivityTest extends VipTestBase {
    private OrderListActivity orders;

    /** Creates an unpaid order of the logged-in user on the server; its id. */
    private String order(String productId, String payType) throws IOException {
        String answer = post("/vip/order/create", "token=" + UserSession.getToken() + "&userId="
                + UserSession.getUserId() + "&product_id=" + productId + "&pay_type=" + payType);
        // The create answer carries the id under out_trade_no or prepayid, depending on pay type;
        // group 2 holds its digits.
        Matcher m = Pattern.compile("\"(out_trade_no|prepayid)\":\"(\\d+)\"").matcher(answer);
        assertTrue(answer, m.find());
        return m.group(2);
    }

    private ListView list() {
        return orders.findViewById(R.id.order_listview);
    }

    private String cell(int row, int id) {
        ListView list = list();
        // The adapter counts header views, so the row index is offset by getHeaderViewsCount(); a
        // null convertView makes the adapter build a fresh view.
        View v = list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list);
        return text(v.findViewById(id));
    }

    @Test
    public void listsOrdersPageByPage() throws IOException {
        login(false);
        // Pay type "1" shows as 支付宝 and "2" as 微信支付, per the cell checks below.
        String paid = order("vip_year", "1");
        assertEquals("success", post("/pay/alipay/notify", "out_trade_no=" + paid + "&total_fee=128.00&trade_status=TRADE_SUCCESS"));
        for (int i = 0; i < 5; i++) {
            order("vip_month", "2");
        }
        orders = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        // The count is 1 + 5 + 1: a header and a footer around the first page of 5 rows. The
        // newest order comes first, so row 0 is a monthly WeChat order.
        Wait.until("first page", () -> list().getAdapter().getCount() == 1 + 5 + 1);
        assertEquals("微信支付", cell(0, R.id.pay_type));
        assertEquals("未支付", cell(0, R.id.pay_status));
        assertEquals("15.00", cell(0, R.id.total_fee));

        // Dragging up 2400 px past the end loads the next page. All 6 orders then show, and the
        // oldest, the paid yearly one, is row 5.
        drag(list(), 400, -2000);
        Wait.until("second page", () -> list().getAdapter().getCount() == 1 + 6 + 1);
        assertEquals(paid, cell(5, R.id.order_id));
        assertEquals("会员购买(年度会员)", cell(5, R.id.product_name));
        assertEquals("128.00", cell(5, R.id.total_fee));
        assertEquals("已支付", cell(5, R.id.pay_status));
        assertEquals("支付宝", cell(5, R.id.pay_type));
        assertTrue(cell(5, R.id.expire_time).matches("\\d{4}-\\d\\d-\\d\\d"));

        orders.findViewById(R.id.btn_left).performClick();
        assertTrue(orders.isFinishing());
    }

    @Test
    public void failedFirstPageShowsErrorViewThenRetriesAndRefreshes() throws IOException {
        orders = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        // With no login, the screen toasts and finishes at once.
        assertEquals("用户token为空或未登录,无法查询交易记录", toast());
        assertTrue(orders.isFinishing());

        AccountApi.User u = login(false);
        String token = UserSession.getToken();
        // Clearing the server's tokens makes the first page fail while the session still holds the
        // token.
        u.tokens.clear();
        orders = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        View error = orders.findViewById(R.id.load_error_view);
        Wait.until("error view", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list().getVisibility());

        // Restoring the token lets the retry through; the user has no orders, so the empty toast
        // shows and the list becomes visible.
        u.tokens.add(token);
        error.performClick();
        waitToast("交易列表为空");
        assertEquals(View.VISIBLE, list().getVisibility());

        order("vip_quarter", "1");
        // A downward drag near the top refreshes the list and picks up the new quarterly order.
        drag(list(), 10, 700);
        Wait.until("refreshed", () -> list().getAdapter().getCount() == 1 + 1 + 1);
        assertEquals("40.00", cell(0, R.id.total_fee));
    }
}
