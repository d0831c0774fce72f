/*
 * Shows one app's store page, loaded by the "gid" intent extra, and drives its download, install,
 * open or update button from a numeric state code. onCreate builds the views, makes this screen
 * the static DownChangeReceiver listener and starts an AppInfoRequestTask. Its onPost stores
 * appDetail and calls setViewData, which either shows the retry panel or fills the page sections
 * and works out the first code in setDownData. That code lives in flag and is shared with the
 * download callbacks: each one matches the event's package against appDetail, sets a new code and
 * calls setAppFlag, which restyles the button and swaps its click handler. Tapping a screenshot
 * opens GameDetailBigPictureActivity at that image.
 */
package com.fenvelio.knowall.appstore.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fenvelio.knowall.appstore.R;
import com.fenvelio.knowall.appstore.bean.AppInfo;
import com.fenvelio.knowall.appstore.bean.Data;
import com.fenvelio.knowall.appstore.dao.DownloadTaskDAO;
import com.fenvelio.knowall.appstore.down.DownChangeListener;
import com.fenvelio.knowall.appstore.down.DownloadTask;
import com.fenvelio.knowall.appstore.request.QueryAppInfoRespBody;
import com.fenvelio.knowall.appstore.service.DownChangeReceiver;
import com.fenvelio.knowall.appstore.service.ManageService;
import com.fenvelio.knowall.appstore.task.AppInfoRequestTask;
import com.fenvelio.knowall.appstore.util.AsyncUtils;
import com.fenvelio.knowall.appstore.util.CommonUtility;
import com.fenvelio.knowall.appstore.util.ImageUtils;
import com.fenvelio.knowall.appstore.util.MobileDeviceUtil;
import com.fenvelio.knowall.appstore.util.PreferenceUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 应用详情
 * 
 */
public class GameDetailActivity extends Activity implements View.OnClickListener, DownChangeListener {
  
  protected boolean isInit = false;
  /** 返回键 **/
  private TextView title_left_tv;
  private ScrollView app_detail_main_sl;
  /** 图标 **/
  private ImageView iv_detial_icon;
  /** 应用名称 **/
  private TextView detial_app_name_tv;
  /** 星星个数 **/
  private RatingBar ratingBar;
  /** 文件大小 **/
  private TextView detial_version_name;
  /** 图集 **/
  private LinearLayout detial_scrollview_ll;
  /** 版本 名称 **/
  private TextView detial_version_name_tv;
  /** 更新时间 **/
  private TextView detial_update_time_tv;
  /** 详情 **/
  private TextView detial_intro_tv2;
  /** 下载按钮 **/
  private Button downBT;
  /** 详情的对象 **/
  public  AppInfo appDetail;
  /** 图集 **/
  private ArrayList<String> imageLists;
  /** 游戏ID **/
  private int gid;
  
  /**
   * Button state code read by setAppFlag: 0 not downloaded, 1 waiting, 2 downloading, 3
   * downloaded, 4 installed, 5 paused, 6 connecting, 7 failed, 8 update available. It starts at 0
   * until setDownData or a download callback changes it.
   */
  private int flag;
  private RelativeLayout game_column_down_rl;
  /**
   * Download task for this package, either looked up in ManageService.downloadMgr by setDownData
   * or returned by CommonUtility.addTask when the user starts a download.
   */
  protected DownloadTask task;
  /** 布局显示 */
  private RelativeLayout net_null_rl;
  private ImageView net_null_iv;
  private TextView net_null_tv;
  /** 得到的APP的全部信息 **/
  private AppInfoRequestTask reqTask;
  /** 应用名称 **/
  private String title;
  /**
   * Set by hasEqualPkg to the last event package that matched this app.
   */
  private String packageName;
  
  @Override
  protected void onCreate(Bundle bundle) {
    // Reports entry into onCreate to MobileDispatcher; the insert call at the end of the method
    // reports its completion.
    MobileDispatcher.enterActivityLifeCycleMethod(this);
    setContentView(R.layout.game_introduce);
    // Download events reach a screen only through this single static slot, so only the most
    // recently created detail screen receives them.
    DownChangeReceiver.downListener = this;
    // initView must run before initData because the request's onPost writes into the views that
    // initView looks up.
    initView();
    initData();
    super.onCreate(bundle);
    MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onCreate");
  }
  
  @Override
  public void onStart() {
    MobileDispatcher.enterActivityLifeCycleMethod(this);
    super.onStart();
    MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onStart");
  }
  
  @Override
  public void onStop() {
    MobileDispatcher.enterActivityLifeCycleMethod(this);
    super.onStop();
    MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onStop");
  }

  @Override
  protected void onDestroy() {
    // Clears the slot set in onCreate, unless a later detail screen has taken it.
    if (DownChangeReceiver.downListener == this) {
      DownChangeReceiver.downListener = null;
    }
    super.onDestroy();
  }
  
  /**
   * 初始化view信息
   */
  private void initView() {
    //取出Id
    gid= getIntent().getIntExtra("gid", -1);
    title=getIntent().getStringExtra("appName");
    title_left_tv = (TextView) findViewById(R.id.title_left_tv);
    title_left_tv.setOnClickListener(this);
    title_left_tv.setText(title);
    app_detail_main_sl = (ScrollView) findViewById(R.id.app_detail_main_sl);
    detial_app_name_tv = (TextView) findViewById(R.id.detial_app_name_tv);
    detial_version_name = (TextView) findViewById(R.id.detial_version_name);
    ratingBar = (RatingBar) findViewById(R.id.detial_remark_ratingbar);
    iv_detial_icon = (ImageView) findViewById(R.id.iv_detial_icon);
    detial_scrollview_ll = (LinearLayout) findViewById(R.id.detial_scrollview_ll);
    // Fixes the screenshot strip at screen height / 2.5, the same height setScreenshot gives each
    // image; a 1920 px tall screen gives 768 px.
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        (int) (MobileDeviceUtil.getInstance(this).getScreenHeight() / 2.5));
    detial_scrollview_ll.setLayoutParams(layoutParams);
    detial_version_name_tv = (TextView) findViewById(R.id.detial_version_name_tv);
    detial_update_time_tv = (TextView) findViewById(R.id.detial_update_time_tv);
    detial_intro_tv2 = (TextView) findViewById(R.id.detial_intro_tv2);
    // 下载按钮
    downBT = (Button) findViewById(R.id.to_load_game_bt);
    game_column_down_rl = (RelativeLayout) findViewById(R.id.game_column_down_rl);
    net_null_rl = (RelativeLayout) findViewById(R.id.net_null_rl);
    net_null_iv = (ImageView) findViewById(R.id.net_null_iv);
    net_null_tv = (TextView) findViewById(R.id.net_null_tv);
    // The no-network panel doubles as a retry button: onClick sends its taps back to initData.
    net_null_rl.setOnClickListener(this);
    net_null_tv.setText(getString(R.string.net_not_available));
  }
  
  /**
   * 设置数据内容
   */
  public void initData() {
          //在异步线程中执行加载数据
            reqTask = new AppInfoRequestTask(this, null, true, gid) {
                @Override
                public void onPost(boolean success, Data<QueryAppInfoRespBody> data, String failMessage) {
                    // Only a successful call whose head status is 200 sets appDetail. Any other
                    // outcome leaves appDetail as it was, so a first failed load keeps it null.
                    if (success) {
                        if (200 == data.getHead().getSt()) {
                          //加载成功
                            appDetail = data.getBody().getAppInfo();

                        } else {
                            // Status 901 also clears the stored SESSION_I value before the server
                            // message is shown.
                            if (901 == data.getHead().getSt()) {
                                PreferenceUtils.setStringValue(PreferenceUtils.SESSION_I, "");
                            }
                            CommonUtility.showToast(GameDetailActivity.this, data.getHead().getMsg());
                        }
                    }
                    // Runs on every outcome, so a failed first load switches the page to the retry
                    // panel instead of leaving it blank.
                    setViewData();
                    super.onPost(success, data, failMessage);
                }
            };
        // The request runs through AsyncUtils, and the onPost above fills the views once it
        // finishes.
        AsyncUtils.execute(reqTask);
  }
  
  @Override
  public void onClick(View v) {
    List<Object> args = new ArrayList<>();
    args.add(v);
    MobileDispatcher.monitorListener(args, "com/fenvelio/knowall/appstore/ui/activity/GameDetailActivity", "onClick",
        "onClick(Landroid/view/View;)V");
    // Only the back title and the retry panel are handled here. The download button also gets this
    // listener from setDownData and falls to default unless setAppFlag has replaced the listener.
    switch (v.getId()) {
      case R.id.title_left_tv:
        finish();
        break;
      case R.id.net_null_rl://网络状态监听
        initData();
        break;

      default:
        break;
    }
  }
  
  private void setViewData() {
    // Null means no detail has loaded yet, so the page body and download bar are hidden and the
    // retry panel is shown.
    if (appDetail == null) {
        app_detail_main_sl.setVisibility(View.GONE);
        game_column_down_rl.setVisibility(View.GONE);
        net_null_rl.setVisibility(View.VISIBLE);
    } else {
        game_column_down_rl.setVisibility(View.VISIBLE);
        app_detail_main_sl.setVisibility(View.VISIBLE);
        net_null_rl.setVisibility(View.GONE);
        // Each section setter reads appDetail, so they run only in this non-null branch.
        setBaseData();
        setScreenshot();
        setVersionData();
        setDescData();
        setDownData();
    }
}

  
  /**
   * 应用详情介绍
   */
  private void setDescData() {
    // Falls back to the content_null string when the description is null or empty.
    detial_intro_tv2.setText(TextUtils.isEmpty(appDetail.getDescription()) ? getResources().getString(
        R.string.content_null) : appDetail.getDescription());
  }

  /**
   * 应用截图
   */
  private void setScreenshot() {
    // With no screenshot list the strip stays empty.
    if (appDetail.getScreenshots() != null) {
        // Kept as an ArrayList so it can go into the viewer intent as one Serializable extra.
        imageLists = (ArrayList<String>) appDetail.getScreenshots();
        for (int i = 0; i < imageLists.size(); i++) {
            String imgUrl = imageLists.get(i);
            // Copy of the loop index captured by this image's click listener, so each image opens
            // the viewer at its own position.
            final int pos = i;
            ImageView iv = new ImageView(this);
            iv.setTag(pos);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            // The view is added before its params are read, so the LinearLayout has already given
            // it LinearLayout.LayoutParams that the cast below can change.
            detial_scrollview_ll.addView(iv);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
            lp.height = (int) (MobileDeviceUtil.getInstance(this).getScreenHeight() / 2.5);
            // Each image is 0.6 times as wide as it is tall; a 768 px height gives 460 px after
            // truncation.
            lp.width = (int) (lp.height * 0.6);
            // Every image gets a 10 px left margin, and the last one also gets a 10 px right
            // margin so the strip ends with the same gap.
            if (i < imageLists.size()-1) {
                lp.leftMargin = 10;
            } else {
                lp.leftMargin = 10;
                lp.rightMargin = 10;
            }
            iv.setLayoutParams(lp);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<Object> args = new ArrayList<>();
                    args.add(v);
                    MobileDispatcher.monitorListener(args,
                            "com/fenvelio/knowall/appstore/ui/activity/GameDetailActivity$2", "onClick",
                            "onClick(Landroid/view/View;)V");
                    Intent intent = new Intent(GameDetailActivity.this, GameDetailBigPictureActivity.class);
                    intent.putExtra("imageLists", imageLists);
                    intent.putExtra("pos", pos);
                    startActivity(intent);
                }
            });
            // big_long_pic_default is shown until the screenshot URL loads.
            ImageUtils.with(this).loadImage(imgUrl, iv,
                    R.drawable.big_long_pic_default, 0.0F);
        }
    }
}
  /**
   * 基本信息
   */
  private void setBaseData() {
    // Joins the download count, the down_num label and the size into one line.
    detial_version_name.setText(appDetail.getDownnum() + getString(R.string.down_num) + appDetail.getSize());
    detial_app_name_tv.setText(appDetail.getName());
    // intValue drops the fraction, so a score of 4.7 shows four stars.
    ratingBar.setRating(appDetail.getScore().intValue());
    ImageUtils.with(this).loadImage(appDetail.getSlogourl(), iv_detial_icon, R.drawable.default_icon_bg);
  }

  /**
   * 版本信息
   */
  private void setVersionData() {
    detial_version_name_tv.setText(getString(R.string.detial_version_name) + appDetail.getVersionname());
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    // publishtime is taken as seconds and multiplied by 1000 because Date expects milliseconds.
    Date date = new Date(appDetail.getPublishtime() * 1000);
    detial_update_time_tv.setText(getString(R.string.detial_update_time) + formatter.format(date));
  }

  /**
   * 下载状态的数据
   */
  private void setDownData() {
    // Default listener. setAppFlag replaces it for codes 0, 3, 4 and 8.
    downBT.setOnClickListener(this);
    // An empty result means installedMap has no entry for this package, so the app counts as not
    // installed.
    if (TextUtils.isEmpty(getLocalPkg())) {
        // 说明是否已经下载了//
        for (int i = 0; i < ManageService.manageAppList.size(); i++) {
          // Not installed: the first managed entry with this package supplies the state and the
          // task. With no match, flag keeps its current value, which is 0 on first load.
          if (appDetail != null && appDetail.getApk() != null && appDetail.getApk().equals(ManageService.manageAppList.get(i).getPackageName())) {
            flag = ManageService.manageAppList.get(i).getFlag();
            task = ManageService.downloadMgr.findTaskByUuid(ManageService.manageAppList.get(i).getUuid());
            break;
          }
        }
    } else {
        // Installed: an installed version code below the server's allows an update. Installed 3
        // against server 5 with no managed entry gives 8; installed 5 against server 5 gives 4.
        if (ManageService.installedMap.get(appDetail.getApk()) < appDetail.getVersioncode()) {
          boolean isFound=false;//是否已下载 
            // A managed entry for the package, such as a download already in progress, takes
            // precedence over the plain update code.
            for (int i = 0; i < ManageService.manageAppList.size(); i++) {
                if (appDetail != null && appDetail.getApk() != null) {
                    if (appDetail.getApk().equals(ManageService.manageAppList.get(i).getPackageName())) {
                        flag = ManageService.manageAppList.get(i).getFlag();
                        isFound=true;
                        break;
                    }
                }
            }
            //如果没有下载就是升级
            if (!isFound) {
                flag = 8;
            }
            
        } else {
            flag = 4;
        }
    }
    setAppFlag();
}
  /**
   * 执行获取本地包名
   */
  public String getLocalPkg() {
    // Returns appDetail's package if installedMap holds it as a key, otherwise an empty string.
    // setDownData reads that string as not installed, and the open handler passes it to
    // getLaunchIntentForPackage.
    String pkg="";
    //防空指针
    if (ManageService.installedMap.containsKey(appDetail.getApk())) {
      pkg=appDetail.getApk();
    }
    return pkg;
  }
  
  // 设置按钮显示状态//
  /**
   * 设置下载状态及相关更新
   */
  private void setAppFlag() {
    // Each case sets the enabled state and background. Only 0, 3, 4 and 8 install a new click
    // handler; the other codes leave the button disabled.
    switch (flag) {
      case 0:// 没下载过
            downBT.setEnabled(true);
            downBT.setBackgroundResource(R.drawable.down_game_down_selector);
            downBT.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    List<Object> args = new ArrayList<>();
                    args.add(v);
                    MobileDispatcher.monitorListener(args,
                            "com/fenvelio/knowall/appstore/ui/activity/GameDetailActivity$3", "onClick",
                            "onClick(Landroid/view/View;)V");
                    // 进行下载
                    if (!TextUtils.isEmpty(appDetail.getApk())) {
                        // Queues the download in ManageService.downloadMgr and keeps the returned
                        // task. The button is disabled so repeated taps do not queue it again, and
                        // later download callbacks restyle it.
                        task = CommonUtility.addTask(appDetail.getDownurl(),
                                appDetail.getName(), GameDetailActivity.this,
                                appDetail.getSlogourl(), 0, appDetail.getApk(),
                                ManageService.downloadMgr);
                        downBT.setEnabled(false);
                    } else {
                        CommonUtility.showToast(GameDetailActivity.this,
                                getString(R.string.down_pkg_null));
                    }
                }
            });
            break;
        case 1:// 加入等待队列
            //存在等待队列中
            downBT.setEnabled(false);
            downBT.setBackgroundResource(R.drawable.down_game_wait);
            break;
        case 2:// 开始下载，下载中
            downBT.setEnabled(false);
            downBT.setBackgroundResource(R.drawable.down_game_downing_one);
            break;
        case 3:// 下载完成,开始安装
            downBT.setEnabled(true);
            downBT.setBackgroundResource(R.drawable.down_game_install_selector);
            downBT.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    List<Object> args = new ArrayList<>();
                    args.add(v);
                    MobileDispatcher.monitorListener(args,
                            "com/fenvelio/knowall/appstore/ui/activity/GameDetailActivity$4", "onClick",
                            "onClick(Landroid/view/View;)V");
                    // installApp gets the file name built from appDetail's name plus ".apk". Only
                    // a false result starts the rollback below.
                    if (!CommonUtility.installApp(GameDetailActivity.this,
                            appDetail.getName() + ".apk")) {
                        // 第一个for用于更新本地数据中该软件的状态
                        for (int i = 0; i < ManageService.manageAppList.size(); i++) {
                            // Every managed entry with this package is reset, not just the first.
                            if (ManageService.manageAppList.get(i)
                                    .getPackageName()
                                    .equals(appDetail.getApk())) {
                                ManageService.manageAppList.get(i).setFlag(0);
                            }
                        }
                        // 其次更新当前页面的该软件的状态
                        flag = 0;
                        setAppFlag();
                        CommonUtility
                                .showToast(
                                        GameDetailActivity.this,
                                        getString(R.string.game_install_fail));
                        // 如果安装失败，将下载信息删除
                        if (ManageService.downloadMgr != null) {
                            // Walks the manager's task list by index and deletes each task with
                            // this package through DownloadTaskDAO.
                            ArrayList<DownloadTask> list = ManageService.downloadMgr
                                    .getResourceList();
                            int length = list.size();
                            for (int i = 0; i < length; i++) {
                                DownloadTask taskTemp = list.get(i);// 删除指定包名的下载任务
                                if (appDetail.getApk().equals(taskTemp.getPackageName())) {
                                    DownloadTaskDAO.getInstance()
                                            .deleteDownloadTask(taskTemp);
                                }
                            }
                        }
                    }
                }
            });
            break;
        case 4:// 安装完成
            downBT.setBackgroundResource(R.drawable.down_game_open_selector);
            downBT.setEnabled(true);
            downBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<Object> args = new ArrayList<>();
                    args.add(v);
                    MobileDispatcher.monitorListener(args,
                            "com/fenvelio/knowall/appstore/ui/activity/GameDetailActivity$5", "onClick",
                            "onClick(Landroid/view/View;)V");
                    try {
                        // The package is read again at tap time. Any exception while launching
                        // resets the button to code 0 and shows the open-failure toast.
                        Intent openapp = getPackageManager()
                                .getLaunchIntentForPackage(getLocalPkg());
                        startActivity(openapp);
                    } catch (Exception e) {
                        flag = 0;
                        setAppFlag();
                        CommonUtility.showToast(GameDetailActivity.this,
                                getString(R.string.game_apen_fail));
                    }

                }
            });
            break;
        case 5:// 暂停
            downBT.setEnabled(false);
            downBT.setBackgroundResource(R.drawable.down_game_downing_one);
            break;
        case 6:// 正在连接链接中
            downBT.setEnabled(false);
            downBT.setBackgroundResource(R.drawable.down_game_downing_one);
            break;
        case 7:// 下载失败
            downBT.setEnabled(false);
            downBT.setBackgroundResource(R.drawable.down_game_downing_one);
            break;
        case 8:
            downBT.setEnabled(true);
            downBT.setBackgroundResource(R.drawable.down_game_update_selector);
            // Update path: the same download call as code 0, using the current downurl.
            downBT.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    List<Object> args = new ArrayList<>();
                    args.add(v);
                    MobileDispatcher.monitorListener(args,
                            "com/fenvelio/knowall/appstore/ui/activity/GameDetailActivity$6", "onClick",
                            "onClick(Landroid/view/View;)V");
                    // 进行下载
                    if (!TextUtils.isEmpty(appDetail.getApk())) {
                        task = CommonUtility.addTask(appDetail.getDownurl(),
                                appDetail.getName(), GameDetailActivity.this,
                                appDetail.getSlogourl(), 0, appDetail.getApk(),
                                ManageService.downloadMgr);
                        downBT.setEnabled(false);
                    } else {
                        CommonUtility.showToast(GameDetailActivity.this,
                                getString(R.string.down_pkg_null));
                    }

                }
            });
            break;
        default:
            break;
    }
}
  
  @Override
  public void onDownCreate(String packageName) {
   //下载创建
    if (hasEqualPkg(packageName)) {
      // Like the other callbacks, it acts only when hasEqualPkg matches, then sets the code and
      // restyles the button.
      flag = 2;
      setAppFlag();
    }

  }
  
  /**
   * 判断是否有相同的包名
   * @param pkg
   */
  private boolean hasEqualPkg(String pkg) {
    // True only when the detail has loaded and its apk equals pkg, so events for other packages,
    // or events that arrive before loading, are ignored. A match also stores pkg in packageName.
    boolean isEqual=false;
    if (appDetail != null) {
      if (appDetail.getApk().equals(pkg)) {
        this.packageName = pkg;
        isEqual=true;
      }
    }
    return isEqual;
  }
  
  @Override
  public void onDownProcessing(String packageName, long downloadBytes, long totalBytes, long speed) {
    // 下载处理//下载中
    if (hasEqualPkg(packageName)) {
      // Set on every progress report, so the button keeps its downloading look for the whole
      // transfer.
      flag = 2;
      setAppFlag();
    }
  }
  
  @Override
  public void onDownPause(String packageName) {
    //下载暂停
    if (hasEqualPkg(packageName)) {
      flag = 5;
      setAppFlag();
    }

  }
  
  @Override
  public void onDownSuccess(String packageName) {
    // 下载完成 //所有下载完成的
    if (hasEqualPkg(packageName)) {
      flag = 3;
      setAppFlag();
    }

  }
  
  @Override
  public void onDownWaiting(String packageName) {
    //下载等待
    if (hasEqualPkg(packageName)) {
      flag = 1;
      setAppFlag();
    }
  }
  
  @Override
  public void onDownDelete(String packageName) {
    //下载删除
    if (hasEqualPkg(packageName)) {
        // 如果存在版本大于数据库的列表中，则升级
        if (ManageService.installedMap.containsKey(packageName)
                && ManageService.installedMap.get(packageName) < appDetail.getVersioncode()) {
            flag = 8;// 升级
        } else {
            // Either not installed, or installed at or above the server version; both show the
            // download button.
            flag = 0;
        }
        setAppFlag();
    }
  }
  
  @Override
  public void onDownFailed(String packageName) {
    //下载失败
    if (hasEqualPkg(packageName)) {
      flag = 7;
      setAppFlag();
    }
  }
  
  @Override
  public void onDownConnecting(String packageName) {
    if (hasEqualPkg(packageName)) {
      // Connecting gets its own code, 6, but the same disabled downloading look as codes 2, 5 and
      // 7.
      flag = 6;
      setAppFlag();
    }
  }
  
  @Override
  public void onDownStart(String url) {
    
  }
  
  @Override
  public void onInstallSuccess(String packageName) {
    //安装成功
    if (hasEqualPkg(packageName)) {
        // 如果存在版本大于数据库的列表中，则升级
        if (ManageService.installedMap.containsKey(packageName)
                && ManageService.installedMap.get(packageName) < appDetail.getVersioncode()) {
            // The comparison uses the installedMap value from before this event, because the put
            // below comes after it.
            flag = 8;// 升级
        } else {
            flag = 4;
        }
        setAppFlag();
        // Stores the server version code as the installed one, so a later setDownData for this
        // package finds the two equal and gives 4.
        ManageService.installedMap.put(packageName, appDetail.getVersioncode());
    }
  }
  
}
