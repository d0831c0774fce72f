/*
 * Shows the signed-in user's transaction records as a paged list that can be refreshed and
 * extended. Each load runs one AsyncTask that sends an OrderListRequest with the current cursor
 * through TaskExecutor, then hands the reply to handleOrderResult on the UI thread. `nextJson` is
 * the shared paging state: null means the next load fetches the first page and replaces the list,
 * and a non-null value means it fetches the following page and appends to it. The `loading` flag
 * allows only one request at a time, and the list, error and empty views are switched to match
 * each outcome.
 */
package com.lanvezo.app.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.app.adapter.OrderListAdapter;
import com.lanvezo.app.bean.OrderBean;
import com.lanvezo.app.bean.TaskResult;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.request.OrderListRequest;
import com.lanvezo.app.task.TaskExecutor;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;
import com.lanvezo.app.view.CustomListView;
import com.lanvezo.app.view.CustomListViewListener;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

/**
 * 交易记录activity
 */
public class OrderListActivity extends BaseActivity implements CustomListViewListener {
    private final String TAG = OrderListActivity.class.getSimpleName();
    private Context context;

    /**
     * layout
     */
    private CustomListView listView = null;
    private TextView errorView = null;
    private TextView emptyView = null;

    /**
     * 加载到的交易记录列表
     */
    private List<OrderBean> orders = null;

    /**
     * 数据列表
     */
    private OrderListAdapter adapter;
    /**
     * Paging cursor taken from the server's "next_json" field. It is null before the first page,
     * after a refresh or retry, and once the server sends an empty cursor for the last page.
     */
    private String nextJson = null;

    /**
     * 异步任务:请求并解析交易记录列表
     */
    private AsyncTask<String, Void, String> loadTask = null;
    /**
     * True from onPreExecute until the task finishes or is cancelled. While it is set, loadOrders
     * refuses to start another request.
     */
    private boolean loading = false;

    /**
     * Created fresh by each task in its background step and read again in onResult. A cancelled
     * task sets it back to null.
     */
    private TaskResult taskResult = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orderlist);
        context = this;

        // A login is checked before any view is set up. Without a token and user id the screen
        // closes at once and no request is sent.
        if (StringUtil.isEmpty(UserSession.getToken()) || StringUtil.isEmpty(UserSession.getUserId())) {
            ToastUtil.show(context, "用户token为空或未登录,无法查询交易记录");
            finish();
            return;
        }
        initViews();
        setupListeners();

        adapter = new OrderListAdapter(context);
        listView.setAdapter(adapter);// 添加adapter
        // Pull-down and load-more callbacks from the list come back to onRefreshOrMore, and the
        // list asks canLoadMore whether more can be loaded.
        listView.setListener(this);// 添加监听

        // 首次请求交易记录
        loadOrders();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public boolean onRefreshOrMore(AbsListView absListView, boolean refresh) {
        if (refresh && !loading) {
            // A pull-to-refresh starts again from the first page, so its result replaces the list
            // instead of being appended. While a request runs the refresh is refused below, so
            // the cursor of that request stays.
            nextJson = null;// 刷新重置nextJson
        }
        // A refresh and a load-more take the same path. The value of nextJson alone decides
        // whether the reply replaces the list or is appended to it.
        loadOrders();
        return false;
    }

    @Override
    protected void prepareTopbar() {
        setTopbarLeftbtn(getResources().getDrawable(R.drawable.topbar_back), "交易记录",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<Object> args = new ArrayList<>();
                        args.add(v);
                        MobileDispatcher.monitorListener(args, "com/lanvezo/app/activity/OrderListActivity$3", "onClick",
                                "onClick(Landroid/view/View;)V");
                        finish();
                    }
                });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so no result
        // reaches the views of a destroyed activity.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    private void initViews() {
        listView = (CustomListView) findViewById(R.id.order_listview);
        errorView = (TextView) findViewById(R.id.load_error_view);
        emptyView = (TextView) findViewById(R.id.no_records_view);
    }

    @Override
    public boolean canLoadMore() {
        // Load-more is offered only while the last reply carried a non-empty cursor.
        return nextJson != null;
    }

    private void setupListeners() {
        listView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> args = new ArrayList<>();
                args.add(v);
                MobileDispatcher.monitorListener(args, "com/lanvezo/app/activity/OrderListActivity$1", "onClick",
                        "onClick(Landroid/view/View;)V");
                // Retrying after an error starts again from the first page.
                nextJson = null;
                loadOrders();
            }
        });

    }

    private void handleOrderResult(JsonNode result) {
        // One handler serves both refresh and load-more, so both indicators are stopped whatever
        // the outcome.
        listView.doneRefresh();
        listView.doneMore();
        if (result == null) {
            // The error view replaces the list only when the failed request was for the first
            // page. A failed load-more leaves the rows already shown in place.
            if (nextJson == null) {
                listView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        } else {
            try {
                // Jackson's findValue searches this node and all nodes below it, so the field is
                // matched at any depth. The first match is used.
                JsonNode nextNode = result.findValue("next_json");
                String strNextJson = nextNode.asText();
                // An empty cursor is stored as null, which turns load-more off in canLoadMore.
                strNextJson = !StringUtil.isEmpty(strNextJson) ? strNextJson : null;
                JsonNode listNode = result.findValue("list");
                // For an empty page only a toast is shown. Neither the orders nor the cursor
                // change.
                if (isEmptyList(listNode)) {
                    ToastUtil.show(context, "交易列表为空");
                } else {
                    List<OrderBean> currOrders = new ArrayList<OrderBean>();
                    for (int i = 0; i < listNode.size(); i++) {
                        OrderBean order = new OrderBean();
                        order.setOrderId(listNode.get(i).findValue("orderId").asText());
                        order.setSubject(listNode.get(i).findValue("subject").asText());
                        order.setBody(listNode.get(i).findValue("body").asText());
                        order.setCreateTime(listNode.get(i).findValue("create_time").asText());
                        order.setProductName(listNode.get(i).findValue("product_name").asText());
                        order.setExpireDate(listNode.get(i).findValue("expire_date").asText());
                        order.setPayStatus(listNode.get(i).findValue("pay_status").asText());
                        order.setPayType(listNode.get(i).findValue("pay_type").asText());
                        order.setPayStatusDesc(listNode.get(i).findValue("pay_status_desc").asText());
                        order.setPayTypeDesc(listNode.get(i).findValue("pay_type_desc").asText());
                        order.setTotalFee(listNode.get(i).findValue("total_fee").asText());
                        order.setProductId(listNode.get(i).findValue("productId").asText());
                        currOrders.add(order);
                    }
                    // The cursor from before this reply decides the merge. For example, a first
                    // page of 10 rows with cursor "c1" gives 10 orders and stores "c1". The next
                    // load sends "c1" and adds its 10 rows, for 20 in all.
                    if (nextJson == null) {
                        orders = null;
                        orders = currOrders;
                    } else {
                        if (orders == null) {
                            orders = currOrders;
                        } else {
                            if (currOrders != null) {
                                orders.addAll(currOrders);
                            }
                        }
                    }
                    // The cursor is updated only after the merge, because the branch above needs
                    // the value that belonged to the request.
                    nextJson = strNextJson;
                    adapter.setOrders(orders);
                }
            } catch (Exception e) {
                // If any expected field is missing, findValue returns null and asText throws. The
                // exception is caught here. Because rows are collected in a local list first, both
                // the orders and the cursor stay as they were.
                e.printStackTrace();
            }
        }
    }

    private boolean isEmptyList(JsonNode listNode) {
        boolean isEmpty = true;
        // Only a JSON array with at least one element counts as non-empty. A null or non-array
        // node is treated as empty.
        if (listNode != null && listNode.isArray() && listNode.size() >= 1) {
            isEmpty = false;
        }
        return isEmpty;
    }

    private void loadOrders() {
        // A second request while one is running is refused with a toast rather than queued.
        if (loading) {
            ToastUtil.show(context, "正在请求交易列表，请稍后");
            return;
        }
        loadTask = new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                listView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                // The flag is set on the UI thread before the background work starts. It is
                // cleared again in onResult or onCancelled.
                loading = true;
                LoadingDialogHelper.showLoading(context, false);
            }

            @Override
            protected String doInBackground(String... params) {
                return runTask(params);
            }

            @Override
            protected void onPostExecute(String result) {
                onResult(result);
            }

            protected void onCancelled() {
                loading = false;
                LoadingDialogHelper.dismissLoading();
                TaskExecutor.cancel();
                super.onCancelled();
            }

            protected String runTask(String... params) {
                OrderListRequest request = new OrderListRequest(context);
                // The cursor is read on the background thread when the task runs, not when it was
                // created.
                request.setNextJson(nextJson);
                taskResult = new TaskResult();
                String result = TaskExecutor.execute(context, request, taskResult);
                // A task cancelled during the request returns "ERROR" and drops its taskResult.
                if (this.isCancelled()) {
                    TaskExecutor.cancel();
                    taskResult = null;
                    result = "ERROR";
                }
                return result;
            }

            protected void onResult(String result) {
                // The flag and the dialog are cleared before the reply is handled, so a new load
                // can start from within the result handling.
                loading = false;
                LoadingDialogHelper.dismissLoading();
                TaskExecutor.handleResult(context, result, taskResult, new TaskExecutor.ResultCallback() {
                    @Override
                    public void dealDataAfterTaskFinished(JsonNode json, JsonNode result) {
                        handleOrderResult(json);
                    }
                });
            }
        };
        loadTask.execute();
    }

}
