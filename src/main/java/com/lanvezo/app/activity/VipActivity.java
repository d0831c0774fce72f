/*
 * Shows the signed-in user's membership status and a list of membership products, and runs a
 * purchase through either Alipay or WeChat. On creation it checks the session and then syncs user
 * info on a background thread whose messages reach VipHandler. The first successful sync loads the
 * product list. Each product's buy button opens a pay-type dialog, which creates a server order
 * and then starts the matching payment. Alipay runs on a worker thread that posts its result back
 * to the handler as message 1, while WeChat results arrive through PayResultReceiver as a
 * broadcast. An Alipay status of 9000, or a WeChat broadcast with code 0, re-syncs user info. A
 * rightward swipe, the back key or the top-left button finishes with RESULT_OK.
 */
package com.lanvezo.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.lanvezo.app.R;
import com.lanvezo.app.bean.TaskResult;
import com.lanvezo.app.bean.UserInfo;
import com.lanvezo.app.dialog.LoadingDialogHelper;
import com.lanvezo.app.dialog.PayTypeDialog;
import com.lanvezo.app.image.RoundImageView;
import com.lanvezo.app.pay.alipay.AlipayResult;
import com.lanvezo.app.pay.alipay.PayOrder;
import com.lanvezo.app.request.PayOrderRequest;
import com.lanvezo.app.request.VipPackageRequest;
import com.lanvezo.app.task.TaskExecutor;
import com.lanvezo.app.user.UserInfoSyncThread;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.app.util.Logger;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.ToastUtil;
import com.lanvezo.app.view.PullScrollView;
import com.lanvezo.app.wxapi.WxPayChecker;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fasterxml.jackson.databind.JsonNode;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements PullScrollView.OnTurnListener so the scroll view's turn callback reaches onTurn,
 * which re-syncs user info.
 */
public class VipActivity extends BaseActivity implements PullScrollView.OnTurnListener
{

    private final int defaultPayType = 1;

    /**
     * Static reference that onCreate sets to this activity. The static VipHandler and the receiver
     * use it for toasts and loading dialogs, so it points at the most recently created instance.
     */
    private static Context appContext;

    /**
     * Created lazily by recordVelocity on the first touch event, then recycled and cleared on
     * ACTION_UP.
     */
    private VelocityTracker velocityTracker;
    /**
     * Raw screen coordinates captured on ACTION_DOWN; the swipe check measures movement from this
     * point.
     */
    private float downX, downY;
    /**
     * Raw coordinates of the latest ACTION_MOVE, compared against downX and downY.
     */
    private float downRawX, downRawY;
    /**
     * Kept so onDestroy can cancel and interrupt a sync that is still running.
     */
    private UserInfoSyncThread userInfoSyncThread;
    private PayResultReceiver payResultReceiver;
    private PullScrollView scrollView;
    private RoundImageView avatarImage;
    private ImageView backgroundImage;
    private ImageView vipTipImage;
    private ImageView exchangeButton;
    private TextView nameText;
    private TextView vipDescText;
    private TextView expirationText;
    private TextView agreementText;
    private LinearLayout productLayout;
    private TextView refreshText;
    /**
     * Held so onDestroy can cancel the product request if it is still pending.
     */
    private AsyncTask<String, Void, String> productTask = null;

    /**
     * Stops loadProducts from starting a second request. It is set in onPreExecute and cleared in
     * onPostExecute or onCancelled.
     */
    private boolean isLoadingProducts = false;
    // IWXAPI是第三方app和微信通信的openapi接口
    private IWXAPI msgApi;

    /**
     * True from the start of order creation until an order handler's finally block or onCancelled
     * resets it. While it is set, showPayTypeDialog refuses to open.
     */
    private boolean isPaying = false;

    /**
     * Static, so every instance and the static VipHandler share one value. onCreate resets it to
     * false, message 10 sets it, and messages 11 and 12 clear it.
     */
    private static boolean isSyncingUserInfo = false;
    /**
     * Last UserInfo delivered by message 11. refreshUserInfoViews reads it, so it must be set
     * before that call.
     */
    private static UserInfo userInfo = null;
    /**
     * Stays true until the first successful sync loads products; while it is still true, message
     * 12 finishes the activity. onCreate resets it to true.
     */
    private static boolean autoLoadProducts = true;

    /**
     * Receives Alipay results (what 1) and user-info sync messages (what 10, 11, 12). It is also
     * the handler passed to UserInfoSyncThread.
     */
    private final Handler handler = new VipHandler(this);

    /**
     * Result holder shared by both requests: createOrder and loadProducts each replace it in
     * doInBackground and read it again in onPostExecute.
     */
    private TaskResult taskResult2 = null;
    /**
     * 记录速度
     *
     * @param event 事件
     */
    private void recordVelocity(MotionEvent event)
    {
        // The first event of a gesture creates the tracker; later events are added to the same one
        // until ACTION_UP recycles it.
        if (velocityTracker == null)
        {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    /**
     * Runs the Alipay SDK payment on a new thread, because PayTask.pay blocks until the user
     * finishes. The raw result string goes to the handler as message 1, which parses it on the
     * handler's thread.
     */
    private void startAlipay(final PayOrder order)
    {
        // A null order only shows a toast and starts no thread.
        if (order == null)
        {
            ToastUtil.show(appContext, "支付订单为空");
            return;
        }

        Runnable payRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                PayTask alipay = new PayTask(VipActivity.this);
                String result = alipay.pay(order.getOrderInfo());

                Message msg = new Message();
                // what 1 is the case in VipHandler that parses the string with AlipayResult.
                msg.what = 1;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Asks the server to create an order for productId with pay type typeId and passes the
     * returned data to the handler for that type: 2 goes to WeChat, 1 to Alipay. The loading
     * dialog shown in onPreExecute stays up until handleWeiXinOrder or handleAlipayOrder dismisses
     * it in its finally block, or until onCancelled runs.
     */
    private void createOrder(final String productId, final int typeId)
    {
        Logger.debug("VipActivity", "product_id is " + productId + " typeId is " + typeId);
        new AsyncTask<String, Void, String>()
        {
            @Override
            protected String doInBackground(String... params)
            {
                // 执行网络请求 创建订单
                PayOrderRequest request = new PayOrderRequest(appContext);
                // The pay type is sent as its decimal string, so typeId 2 becomes "2".
                request.setParams(productId, String.valueOf(typeId));

                // A fresh TaskResult is created on the worker thread; onPostExecute later passes
                // it to handleResult to interpret the response.
                taskResult2 = new TaskResult();

                String response = TaskExecutor.execute(appContext, request, taskResult2);

                // 如果被取消就设置为null
                if (this.isCancelled())
                {
                    // After a cancellation the executor is cancelled and the result dropped;
                    // AsyncTask then calls onCancelled instead of onPostExecute.
                    TaskExecutor.cancel();
                    taskResult2 = null;
                    response = "";
                }

                return response;
            }

            @Override
            protected void onPreExecute()
            {
                isPaying = true;

                LoadingDialogHelper.showLoading(appContext, false);
            }

            @Override
            protected void onPostExecute(String s)
            {
                // 显示网络请求结果
                Logger.debug("VipActivity", s + "");

                // handleResult invokes the callback with the response's meta and data nodes. The
                // typeId captured from the dialog picks the payment path there, and any other
                // value only shows a toast.
                TaskExecutor.handleResult(appContext, s, taskResult2, new TaskExecutor.ResultCallback()
                {
                    @Override
                    public void dealDataAfterTaskFinished(JsonNode meta, JsonNode data)
                    {
                        if (typeId == 2)
                        {
                            // 微信支付流程
                            handleWeiXinOrder(data);
                        }
                        else if (typeId == 1)
                        {
                            // 支付宝支付流程
                            handleAlipayOrder(data);
                        }
                        else
                        {
                            ToastUtil.show(appContext, "支付方式错误");
                        }
                    }
                });
            }

            @Override
            protected void onCancelled()
            {
                // A cancelled task never reaches an order handler, so the paying flag and the
                // dialog are reset here instead.
                isPaying = false;

                LoadingDialogHelper.dismissLoading();

                TaskExecutor.cancel();
            }
        }.execute();
    }

    /**
     * Reads the payment fields from the nested data node into a WeChat PayReq and sends it through
     * msgApi. This method only sends the request; in this class the outcome is handled by
     * PayResultReceiver for pay_type 2.
     */
    private void handleWeiXinOrder(JsonNode data)
    {
        try
        {
            if (data != null)
            {
                // Jackson's findValue searches the node and all its descendants for the first
                // field with this name, so the payload may sit at any depth.
                JsonNode dataNode = data.findValue("data");
                if (dataNode != null && !dataNode.isNull())
                {
                    PayReq req = new PayReq();
                    // If a field is missing, findValue returns null and asText throws; the catch
                    // turns that into a log entry and a toast.
                    req.appId = dataNode.findValue("appid").asText();
                    req.partnerId = dataNode.findValue("partnerid").asText();
                    req.prepayId = dataNode.findValue("prepayid").asText();
                    req.nonceStr = dataNode.findValue("noncestr").asText();
                    req.timeStamp = dataNode.findValue("timestamp").asText();
                    req.packageValue = dataNode.findValue("package").asText();
                    req.sign = dataNode.findValue("sign").asText();
                    req.extData = "app data";
                    // sendReq reports only whether the request was handed to WeChat, and that
                    // boolean is only logged.
                    boolean result = msgApi.sendReq(req);
                    Logger.debug("VipActivity", result ? "发送微信请求成功" : "发送微信请求失败");
                }
                else
                {
                    ToastUtil.show(appContext, "创建订单为空");
                }
            }
        }
        catch (Exception e)
        {
            Logger.debug("VipActivity", "" + e.getMessage());

            ToastUtil.show(appContext, "");
        }
        finally
        {
            // The finally block runs on every path, including a null or missing data node, so the
            // flag and the dialog are reset whether or not a request was sent.
            isPaying = false;

            LoadingDialogHelper.dismissLoading();
        }
    }


    /**
     * Copies the order fields from the nested data node into a PayOrder and starts the Alipay
     * thread. The nested-node lookup, the missing-field exception handling and the finally cleanup
     * are the same as in handleWeiXinOrder.
     */
    private void handleAlipayOrder(JsonNode data)
    {
        try
        {
            if (data != null)
            {
                JsonNode dataNode = data.findValue("data");
                if (dataNode != null && !dataNode.isNull())
                {
                    PayOrder order = new PayOrder();
                    order.setOutTradeNo(dataNode.findValue("out_trade_no").asText());
                    order.setPayType(dataNode.findValue("payType").asText());
                    order.setTotalFee(dataNode.findValue("total_fee").asText());
                    order.setSubject(dataNode.findValue("subject").asText());
                    order.setBody(dataNode.findValue("body").asText());
                    order.setPartner(dataNode.findValue("partner").asText());
                    order.setSeller(dataNode.findValue("seller").asText());
                    order.setPrivatePem(dataNode.findValue("private_pem").asText());
                    order.setPublicPem(dataNode.findValue("public_pem").asText());
                    order.setReturnUrl(dataNode.findValue("return_url").asText());
                    order.setNotifyUrl(dataNode.findValue("notify_url").asText());

                    startAlipay(order);
                }
                else
                {
                    ToastUtil.show(appContext, "创建订单为空");
                }
            }
        }
        catch (Exception e)
        {
            Logger.debug("VipActivity", "" + e.getMessage());

            ToastUtil.show(appContext, "");
        }
        finally
        {
            // Reset right after the payment thread starts, before its result comes back as message
            // 1.
            isPaying = false;

            LoadingDialogHelper.dismissLoading();
        }
    }

    /**
     * Refuses while an order is being created, otherwise opens PayTypeDialog. For type 2,
     * WxPayChecker runs first; a non-null return is an error message that is shown instead of
     * creating the order. Type 1 goes straight to createOrder, and any other type does nothing.
     */
    private void showPayTypeDialog(final String productId)
    {
        if (isPaying)
        {
            ToastUtil.show(appContext, "正在创建订单，请稍后");
            return;
        }

        PayTypeDialog payTypeDialog = new PayTypeDialog(appContext, new PayTypeDialog.PayTypeListener()
        {
            @Override
            public void onPayTypeSelected(int payType)
            {
                if (payType == 2)
                {
                    // 微信支付再检查一次是否可用
                    String resultCheckWeixin = WxPayChecker.check(msgApi);
                    if (resultCheckWeixin != null)
                    {
                        ToastUtil.show(appContext, resultCheckWeixin);
                    }
                    else
                    {
                        createOrder(productId, payType);
                    }
                }
                else if (payType == 1)
                {
                    // 支付宝支付流程
                    createOrder(productId, payType);
                }
            }
        });
        payTypeDialog.show();
    }

    /**
     * Replaces the product list with one cell per element of the data array, then creates and
     * registers the WeChat API object that handleWeiXinOrder uses. A null data node returns
     * silently. A missing, non-array or empty array shows a toast and leaves the layout unchanged.
     */
    private void showProducts(JsonNode data)
    {
        if (data == null)
            return;

        JsonNode productData = data.findValue("data");
        if (productData == null || !productData.isArray())
        {
            ToastUtil.show(appContext, "");
            return;
        }

        if (productData.size() < 1)
        {
            ToastUtil.show(appContext, "");
            return;
        }

        try
        {
            // Old cells are removed first, so a reload rebuilds the list instead of appending to
            // it.
            productLayout.removeAllViews();
            RelativeLayout layoutCell = null;
            ImageView buybtn = null;
            TextView productName = null;
            TextView productOldPrice = null;
            TextView productPrice = null;
            int height = 0;
            for (int i = 0; i < productData.size(); i++)
            {
                layoutCell = (RelativeLayout) LayoutInflater.from(appContext).inflate(R.layout.cell_vip_product, null);

                // Converts 60dp to pixels for the current screen density, for example 180 px at
                // density 3.0.
                height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, appContext.getResources().getDisplayMetrics());
                layoutCell.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

                buybtn = (ImageView) layoutCell.findViewById(R.id.buy_btn);
                productName = (TextView) layoutCell.findViewById(R.id.product_name);
                productPrice = (TextView) layoutCell.findViewById(R.id.product_price);
                productOldPrice = (TextView) layoutCell.findViewById(R.id.product_oldprice);
                // 设置删除线
                productOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

                // Each field is looked up with findValue inside the element. A missing field
                // throws, and the catch below shows a toast while the list stays hidden.
                productName.setText(productData.get(i).findValue("product_name").asText());
                productPrice.setText(productData.get(i).findValue("price").asText());
                productOldPrice.setText(productData.get(i).findValue("init_price").asText());

                // Captured separately in each iteration, so each buy button opens the pay dialog
                // for its own product.
                final String product_id = productData.get(i).findValue("product_id").asText();

                buybtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // 记录数据统计
                        List<Object> list = new ArrayList<>();
                        list.add(v);
                        MobileDispatcher.monitorListener(list, "", "onClick", "onClick(Landroid/view/View;)V");

                        // An empty product id shows a toast instead of opening the pay dialog.
                        if (StringUtil.isEmpty(product_id))
                        {
                            ToastUtil.show(appContext, "");
                        }
                        else
                        {
                            showPayTypeDialog(product_id);
                        }
                    }
                });

                productLayout.addView(layoutCell);
            }

            // The list is shown and the refresh prompt hidden only after every cell has been added
            // without an exception.
            productLayout.setVisibility(View.VISIBLE);
            refreshText.setVisibility(View.GONE);

            // msgApi is assigned here, after the buy buttons are created, and replaced on every
            // successful reload.
            msgApi = WXAPIFactory.createWXAPI(appContext, "");
            msgApi.registerApp("");
        }
        catch (Exception e)
        {
            ToastUtil.show(appContext, "");
            e.printStackTrace();
        }
    }

    /**
     * Fetches the product packages in the background and passes the response data to showProducts.
     * While the request runs, the list is hidden behind the refresh prompt. If showProducts does
     * not complete, the prompt stays visible and tapping it calls loadProducts again.
     */
    private void loadProducts()
    {
        // A second call while a request is running only shows a toast.
        if (isLoadingProducts)
        {
            ToastUtil.show(appContext, "正在请求产品包，请稍后");

            return;
        }

        productTask = new AsyncTask<String, Void, String>()
        {
            @Override
            protected String doInBackground(String... params)
            {
                // 执行网络请求 获取产品包
                VipPackageRequest request = new VipPackageRequest(appContext);

                taskResult2 = new TaskResult();

                String response = TaskExecutor.execute(appContext, request, taskResult2);

                // 如果被取消就设置为null
                if (this.isCancelled())
                {
                    TaskExecutor.cancel();
                    taskResult2 = null;
                    response = "";
                }

                return response;
            }

            @Override
            protected void onPreExecute()
            {
                productLayout.setVisibility(View.GONE);
                refreshText.setVisibility(View.VISIBLE);

                isLoadingProducts = true;

                LoadingDialogHelper.showLoading(appContext, false);
            }

            @Override
            protected void onPostExecute(String s)
            {
                // The flag and dialog are cleared before the result is handled, so the refresh
                // prompt can start another load straight away.
                isLoadingProducts = false;

                LoadingDialogHelper.dismissLoading();

                TaskExecutor.handleResult(appContext, s, taskResult2, new TaskExecutor.ResultCallback()
                {
                    @Override
                    public void dealDataAfterTaskFinished(JsonNode meta, JsonNode data)
                    {
                        showProducts(data);
                    }
                });
            }

            @Override
            protected void onCancelled()
            {
                isLoadingProducts = false;

                LoadingDialogHelper.dismissLoading();

                TaskExecutor.cancel();
            }
        };

        productTask.execute();
    }

    /**
     * 绑定监听事件
     */
    private void bindListeners()
    {
        agreementText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 设置下划线
        agreementText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 记录数据统计
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "", "onClick", "onClick(Landroid/view/View;)V");

                // Opens the paid-service page in WebPageActivity, passing the title and URL as
                // extras.
                Intent intent = new Intent(VipActivity.this, WebPageActivity.class);
                intent.putExtra("EXTRA_TITLE", "");
                intent.putExtra("EXTRA_URL", "https://api.example-media.example/template/PaidService.html");
                startActivity(intent);
            }
        });
        productLayout.setVisibility(View.GONE);
        refreshText.setVisibility(View.VISIBLE);
        refreshText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 记录数据统计
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "", "onClick", "onClick(Landroid/view/View;)V");

                loadProducts();
            }
        });

        exchangeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 记录数据统计
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "", "onClick", "onClick(Landroid/view/View;)V");

                Intent intent = new Intent(VipActivity.this, ExchangePortActivity.class);
                // Request code 1 is matched in onActivityResult, where RESULT_OK triggers a
                // user-info sync.
                startActivityForResult(intent, 1);
            }
        });
    }

    /**
     * 查找界面元素
     */
    private void findViews()
    {
        avatarImage = (RoundImageView) findViewById(R.id.vip_avatar);
        agreementText = (TextView) findViewById(R.id.vip_agreement);
        vipDescText = (TextView) findViewById(R.id.vip_desc);
        nameText = (TextView) findViewById(R.id.vip_name);
        expirationText = (TextView) findViewById(R.id.vip_expiration_time);
        vipTipImage = (ImageView) findViewById(R.id.vip_tip);
        productLayout = (LinearLayout) findViewById(R.id.product_layout);
        refreshText = (TextView) findViewById(R.id.product_refresh);
        scrollView = (PullScrollView) findViewById(R.id.scroll_view);
        backgroundImage = (ImageView) findViewById(R.id.background_img);
        scrollView.setHeader(backgroundImage);
        scrollView.setOnTurnListener(this);
        exchangeButton = (ImageView) findViewById(R.id.exchange_btn);
    }

    /**
     * 检查是否可以去同步用户数据
     */
    private boolean canStartSyncUserInfo()
    {
        if (isSyncingUserInfo)
        {
            ToastUtil.show(appContext, "正在同步用户信息，请稍后");
            return false;
        }

        if (StringUtil.isEmpty(UserSession.getToken())
                || StringUtil.isEmpty(UserSession.getUserId()))
        {
            return false;
        }

        return true;
    }

    /**
     * 同步用户信息
     */
    private void syncUserInfo()
    {
        if (!canStartSyncUserInfo())
            return;

        userInfoSyncThread = new UserInfoSyncThread(appContext, handler);
        userInfoSyncThread.start();
    }


    /**
     * Fills the header from the static userInfo, so it must run only after message 11 has set it.
     * It shows the nickname, or the cellphone number when the nickname is empty. It then switches
     * the tip image and the two text lines between the member and non-member layouts.
     */
    private void refreshUserInfoViews()
    {
        String avatarUrl = userInfo.getAvatar();
        if (!StringUtil.isEmpty(avatarUrl))
            avatarImage.setImageURI(Uri.parse(avatarUrl));

        if (StringUtil.isEmpty(userInfo.getNickname()))
        {
            nameText.setText(userInfo.getCellphone());
        }
        else
        {
            nameText.setText(userInfo.getNickname());
        }

        if (userInfo.isVip())
        {
            vipTipImage.setImageResource(R.drawable.vip_tip);
            vipDescText.setText("会员享受更多特权");
            vipDescText.setTextColor(Color.parseColor("gray"));
            expirationText.setText("会员到期时间：" + userInfo.getVipEndTimeDesc());
            expirationText.setTextColor(Color.parseColor("gray"));
        }
        else
        {
            vipTipImage.setImageResource(R.drawable.vip_tip2);
            // For a non-member whose begin and end times are equal, the description is cleared.
            // Otherwise it shows the expired notice with the end time.
            if(userInfo.getVipBeginTime().equals(userInfo.getVipEndTime())){
                vipDescText.setText("");
            }else {
                vipDescText.setText("您的会员已过期。有效期至：" + userInfo.getVipEndTimeDesc());
            }
            vipDescText.setTextColor(Color.parseColor("gray"));
            expirationText.setText("成为会员享受更多特权");
            expirationText.setTextColor(Color.parseColor("gray"));
        }
    }

    /**
     * 完成并返回上一页
     */
    private void finishWithOk()
    {
        // Called by the back key, the top-left button and the swipe, so each of these exits
        // returns RESULT_OK to the caller.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * 回收速度
     */
    private void recycleVelocityTracker()
    {
        velocityTracker.recycle();
        velocityTracker = null;
    }

    /**
     * 获取垂直速度
     */
    private int getVerticalVelocity()
    {
        int velocityY = 0;
        velocityTracker.computeCurrentVelocity(1000);
        velocityY = (int) velocityTracker.getYVelocity();
        return Math.abs(velocityY);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        recordVelocity(ev);
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                downRawX = ev.getRawX();
                downRawY = ev.getRawY();
                int deltaX = (int) (downRawX - downX);
                int deltaY = (int) (downRawY - downY);
                int velocityY = getVerticalVelocity();
                // Needs more than 50 px of rightward movement, less than 100 px of vertical drift
                // either way, and a vertical speed under 1000 px/s, so a fast vertical fling does
                // not count.
                if (deltaX > 50 && deltaY < 100 && deltaY > -100
                        && velocityY < 1000)
                {
                    finishWithOk();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Ends the gesture's velocity tracking; the next down event obtains a new tracker.
                recycleVelocityTracker();
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data)
    {
        // Only request code 1, the exchange page, is handled here; RESULT_OK from it re-syncs user
        // info.
        switch (requestCode)
        {
            case 1:
                if (resultCode == RESULT_OK)
                {
                    syncUserInfo();
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Sets the static context and resets the static flags before the views are wired, since
        // the static handler reads them. A session without a user id or token finishes at once,
        // before any sync starts or the receiver is registered.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vip);

        appContext = this;

        autoLoadProducts = true;

        isSyncingUserInfo = false;

        findViews();

        bindListeners();

        if (StringUtil.isEmpty(UserSession.getUserId())
                || StringUtil.isEmpty(UserSession.getToken()))
        {
            ToastUtil.show(appContext, "您的用户token失效或者未登录");

            finish();

            return;
        }

        syncUserInfo();

        // Listens for the custom action PayResultBroadcastAction and is unregistered in onDestroy.
        // The null check there covers the early-finish path, which never creates the receiver.
        payResultReceiver = new PayResultReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PayResultBroadcastAction");
        registerReceiver(payResultReceiver, intentFilter);
    }

    @Override
    public void onDestroy()
    {
        if (handler != null)
        {
            handler.removeCallbacksAndMessages(null);
        }

        if (userInfoSyncThread != null)
        {
            if (userInfoSyncThread.isAlive())
            {
                userInfoSyncThread.cancel();
                userInfoSyncThread.interrupt();
            }
        }

        if (payResultReceiver != null)
        {
            unregisterReceiver(payResultReceiver);
        }

        if (productTask != null)
        {
            if (!productTask.isCancelled())
            {
                productTask.cancel(true);
            }
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finishWithOk();
        }
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onTurn()
    {
        if (isSyncingUserInfo)
        {
            ToastUtil.show(appContext, "正在同步用户信息，请稍后");
            return;
        }

        syncUserInfo();
    }

    @Override
    protected void prepareTopbar()
    {
        //左上角返回按钮
        Resources resources = getResources();
        Drawable drawable = resources.getDrawable(R.drawable.topbar_back);
        setTopbarLeftbtn(drawable, "", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "", "onClick", "onClick(Landroid/view/View;)V");
                finishWithOk();
            }
        });

        //右上角"订单记录"按钮
        setTopbarRightbtn(R.drawable.order_list_btn_gray, 0, new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "", "onClick", "onClick(Landroid/view/View;)V");
                Intent intent = new Intent(VipActivity.this, OrderListActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 避免内存泄漏，使用弱引用
     */
    private static class VipHandler extends Handler
    {
        // 弱引用
        private final WeakReference<VipActivity> wrActivity;

        /**
         * Holds the activity only weakly; the static flags and appContext are reached directly
         * because the class is static.
         */
        public VipHandler(VipActivity activity)
        {
            wrActivity = new WeakReference<VipActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // The activity may be collected while a payment or sync message is still queued; such
            // messages are ignored.
            if (wrActivity.get() == null)
            {
                return;
            }

            switch (msg.what)
            {
                // Parses the Alipay result string that startAlipay posted. Only status 9000
                // re-syncs user info; 8000, 6001, 6002 and any other status only show a toast.
                case 1:
                    // 支付宝付款结果回调
                    AlipayResult payResult = new AlipayResult((String) msg.obj);
                    String resultInfo = payResult.getResultInfo();

                    String resultStatus = payResult.getResultStatus();

                    Logger.debug("VipActivity", "resultStatus:" + resultStatus + " resultInfo:" + resultInfo);

                    // resultStatus 为“9000”则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000"))
                    {
                        ToastUtil.show(appContext, "");

                        // 刷新用户信息
                        wrActivity.get().syncUserInfo();
                    }
                    else if (TextUtils.equals(resultStatus, "8000"))
                    {
                        ToastUtil.show(appContext, "支付结果确认中");
                    }
                    else if (TextUtils.equals(resultStatus, "6001"))
                    {
                        ToastUtil.show(appContext, "");
                    }
                    else if (TextUtils.equals(resultStatus, "6002"))
                    {
                        ToastUtil.show(appContext, "网络连接出错");
                    }
                    else
                    {
                        ToastUtil.show(appContext, "");
                    }
                    break;
                // Marks the start of a sync; this is the flag that canStartSyncUserInfo and onTurn
                // check.
                case 10:
                    // 开始获取用户信息回调
                    isSyncingUserInfo = true;

                    ToastUtil.show(appContext, "开始获取用户信息");

                    LoadingDialogHelper.showLoading(appContext, false);

                    break;

                // A success message carries the UserInfo in obj. It is stored before
                // refreshUserInfoViews reads it, and products are loaded only on the first success
                // after onCreate.
                case 11:
                    // 获取用户信息成功回调
                    isSyncingUserInfo = false;

                    ToastUtil.show(appContext, "获取用户信息成功");

                    userInfo = (UserInfo) msg.obj;

                    wrActivity.get().refreshUserInfoViews();

                    LoadingDialogHelper.dismissLoading();

                    if (autoLoadProducts)
                    {
                        wrActivity.get().loadProducts();

                        // Cleared so that later syncs, such as after a payment or an exchange,
                        // refresh only the header.
                        autoLoadProducts = false;
                    }

                    break;

                // A failure during the first sync after onCreate closes the page; later failures
                // only log and show a toast.
                case 12:
                    // 获取用户信息失败回调
                    isSyncingUserInfo = false;

                    Logger.debug(String.valueOf(msg.obj));

                    ToastUtil.show(appContext, "获取用户信息失败");

                    LoadingDialogHelper.dismissLoading();

                    if (autoLoadProducts)
                    {
                        wrActivity.get().finish();
                    }

                    break;

                default:
                    break;
            }
        }

    }

    /**
     * A non-static inner receiver, so it can call syncUserInfo directly. It reads pay_result_code
     * and pay_type from the extras and acts only on pay_type 2; pay_type 0 is logged and other
     * types are ignored.
     */
    class PayResultReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int resultCode = 0;
            int payType = 0;
            try
            {
                // getExtras returns null when the intent carries no extras; the resulting
                // exception is logged and the method returns.
                resultCode = intent.getExtras().getInt(
                        "pay_result_code");
                payType = intent.getExtras().getInt("pay_type");
            }
            catch (Exception e)
            {
                Logger.debug("VipActivity",
                        "" + e.getMessage());

                return;
            }

            if (payType == 0)
            {
                Logger.debug("VipActivity", "");
            }
            else if (payType == 2)
            {
                // Code 0 re-syncs user info; -2, -1 and any other code only show a toast.
                switch (resultCode)
                {
                    case 0:
                        ToastUtil.show(appContext, "");

                        // 刷新用户信息
                        syncUserInfo();
                        break;
                    case -2:
                        ToastUtil.show(appContext, "");
                        break;
                    case -1:
                        ToastUtil.show(appContext, "");
                        break;
                    default:
                        ToastUtil.show(appContext, "");
                        break;
                }
            }
        }

    }
}
