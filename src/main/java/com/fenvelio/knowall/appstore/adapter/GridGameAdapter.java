/*
 * Backs a grid of game entries with a list of SimpleAppInfo, filling each cell with name, size,
 * icon and one action button. getView reuses cells through a ViewHolder stored as the view's tag,
 * makes the whole cell open GameDetailActivity, and passes the item to setItemData.
 * commonButtonState then picks a numeric flag from the static ManageService.installedMap and
 * ManageService.manageAppList. setAppFlag turns that flag into the button's background, enabled
 * state and click action. The button actions (download, install, open, update) change those shared
 * static structures and the item's flag, then redraw the button in place.
 */
package com.fenvelio.knowall.appstore.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fenvelio.knowall.appstore.R;
import com.fenvelio.knowall.appstore.bean.SimpleAppInfo;
import com.fenvelio.knowall.appstore.dao.DownloadTaskDAO;
import com.fenvelio.knowall.appstore.down.DownloadTask;
import com.fenvelio.knowall.appstore.service.ManageService;
import com.fenvelio.knowall.appstore.ui.activity.GameDetailActivity;
import com.fenvelio.knowall.appstore.util.BitmapHelp;
import com.fenvelio.knowall.appstore.util.CommonUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GridGameAdapter extends BaseAdapter {

    private Context context;
    /**
     * The caller's list is stored by reference, so addList appends to that same list.
     */
    private List<SimpleAppInfo> appList;

    public GridGameAdapter(Context context,
                           List<SimpleAppInfo> appList) {
        this.context = context;
        this.appList = appList;
    }

    /**
     * The installed check comes from getLocalPkg: an empty result means the package is not a key
     * of installedMap. The position argument is not read.
     */
    private void commonButtonState(final ViewHolder viewHolder, final SimpleAppInfo appDetail, int position) {
        String installedPkg = getLocalPkg(appDetail);
        boolean isFound = false;
        // Not installed: an entry in manageAppList with the same package name supplies the flag.
        // With no entry, the item keeps whatever flag it already carries.
        if (TextUtils.isEmpty(installedPkg)) {
            for (int i = 0; i < ManageService.manageAppList.size(); i++) {
                if (appDetail != null && (appDetail.getApk() != null) && appDetail.getApk().equals(ManageService.manageAppList.get(i).getPackageName())) {
                    appDetail.setFlag(ManageService.manageAppList.get(i).getFlag());
                    isFound = true;
                    break;
                }
            }
            setAppFlag(appDetail, viewHolder);
        } else {
            // Installed: the installed version code from installedMap is compared with the item's.
            // For example, installed 3 against offered 5 means 3 < 5, so a newer build exists.
            // Installed 5 against 5 goes to the else branch and gives flag 4.
            if (ManageService.installedMap.get(appDetail.getApk()) < appDetail.getVersioncode()) {
                for (int i = 0; i < ManageService.manageAppList.size(); i++) {
                    if (appDetail != null && appDetail.getApk() != null && appDetail.getApk().equals(ManageService.manageAppList.get(i).getPackageName())) {
                        appDetail.setFlag(ManageService.manageAppList.get(i).getFlag());
                        isFound = true;
                        break;
                    }
                }
                // A newer build with no tracked task in manageAppList falls back to flag 8, which
                // shows the update button.
                if (!isFound) {
                    appDetail.setFlag(8);
                }
            } else {
                appDetail.setFlag(4);
            }
            setAppFlag(appDetail, viewHolder);
        }
    }

    /**
     * Flags 1, 2, 5, 6 and 7 only disable the button and set a drawable. A reused cell may still
     * hold a listener from an earlier flag, and disabling the view keeps that listener from
     * running.
     */
    private void setAppFlag(final SimpleAppInfo appDetail, final ViewHolder viewHolder) {
        switch (appDetail.getFlag()) {
            case 0:
                viewHolder.open_btn.setEnabled(true);
                viewHolder.open_btn.setBackgroundResource(R.drawable.down_game_down_selector);
                // Flag 0 shows the download drawable. A click queues a download with
                // CommonUtility.addTask using the item's URL, name, icon URL and package. Without
                // a package name it shows a toast instead.
                viewHolder.open_btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        List<Object> list = new ArrayList<>();
                        list.add(v);
                        MobileDispatcher.monitorListener(list, "com/fenvelio/knowall/appstore/adapter/GridGameAdapter$2",
                                "onClick", "onClick(Landroid/view/View;)V");
                        if (!TextUtils.isEmpty(appDetail.getApk())) {
                            CommonUtility.addTask(appDetail.getDownurl(),
                                    appDetail.getName(), context,
                                    appDetail.getSlogourl(), 0,
                                    appDetail.getApk(), ManageService.downloadMgr);
                        } else {
                            CommonUtility.showToast(context, context.getString(R.string.down_pkg_null));
                        }
                    }
                });
                break;

            // Flag 1 shows the wait drawable with no click action.
            case 1:
                viewHolder.open_btn.setEnabled(false);
                viewHolder.open_btn.setBackgroundResource(R.drawable.down_game_wait);
                break;

            case 2:
                viewHolder.open_btn.setEnabled(false);
                viewHolder.open_btn.setBackgroundResource(R.drawable.down_game_downing_selector);
                break;

            // Flag 3 installs. installApp is given the file name built from the item name, so a
            // name "Foo" becomes "Foo.apk".
            case 3:
                viewHolder.open_btn.setEnabled(true);
                viewHolder.open_btn.setBackgroundResource(R.drawable.down_game_install_selector);
                viewHolder.open_btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        List<Object> list = new ArrayList<>();
                        list.add(v);
                        MobileDispatcher.monitorListener(list, "com/fenvelio/knowall/appstore/adapter/GridGameAdapter$3",
                                "onClick", "onClick(Landroid/view/View;)V");
                        if (!CommonUtility.installApp(context, appDetail.getName()
                                + ".apk")) {
                            // When the install fails, every manageAppList entry for this package
                            // is reset to flag 0, so later redraws of this or other cells offer a
                            // fresh download.
                            for(int i = 0 ; i < ManageService.manageAppList.size(); i++){
                                if(ManageService.manageAppList.get(i).getPackageName().equals(appDetail.getApk())){
                                    ManageService.manageAppList.get(i).setFlag(0);
                                }
                            }
                            // The item is also reset and its button redrawn right away, so the
                            // cell switches to the download button without waiting for getView.
                            appDetail.setFlag(0);
                            setAppFlag(appDetail, viewHolder);
                            CommonUtility.showToast(context,
                                    context.getString(R.string.game_install_fail));
                            // Stored download tasks for the same package are deleted through
                            // DownloadTaskDAO. This step is skipped when no download manager
                            // exists.
                            if (ManageService.downloadMgr != null) {
                                ArrayList<DownloadTask> localAllTasks = ManageService.downloadMgr
                                        .getResourceList();
                                for (int i = 0, n = localAllTasks.size(); i < n; i++) {
                                    DownloadTask task = localAllTasks.get(i);
                                    if (appDetail.getApk().equals(task.getPackageName())) {
                                        DownloadTaskDAO.getInstance()
                                                .deleteDownloadTask(task);
                                    }
                                }
                            }
                        }
                    }
                });
                break;

            // Flag 4 opens the installed game through the launch intent for its package. Any
            // exception, for example when no launch intent can be started, drops the item back to
            // flag 0 with a toast.
            case 4:
                viewHolder.open_btn.setEnabled(true);
                viewHolder.open_btn.setBackgroundResource(R.drawable.down_game_open_selector);
                viewHolder.open_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<Object> list = new ArrayList<>();
                        list.add(v);
                        MobileDispatcher.monitorListener(list, "com/fenvelio/knowall/appstore/adapter/GridGameAdapter$4",
                                "onClick", "onClick(Landroid/view/View;)V");
                        try {
                            Intent intent = context.getPackageManager()
                                    .getLaunchIntentForPackage(getLocalPkg(appDetail));
                            context.startActivity(intent);
                        } catch (Exception e) {
                            appDetail.setFlag(0);
                            setAppFlag(appDetail, viewHolder);
                            CommonUtility.showToast(context,
                                    context.getString(R.string.game_apen_fail));
                        }
                    }
                });
                break;

            case 5:
                viewHolder.open_btn.setEnabled(false);
                viewHolder.open_btn.setBackgroundResource(R.drawable.down_game_downing_selector);
                break;

            case 6:
                viewHolder.open_btn.setEnabled(false);
                viewHolder.open_btn.setBackgroundResource(R.drawable.down_game_downing_selector);
                break;

            case 7:
                viewHolder.open_btn.setEnabled(false);
                viewHolder.open_btn.setBackgroundResource(R.drawable.down_game_downing_selector);
                break;

            // Flag 8 queues the same download as flag 0 but shows the update drawable.
            case 8:
                viewHolder.open_btn.setEnabled(true);
                viewHolder.open_btn.setBackgroundResource(R.drawable.down_game_update_selector);
                viewHolder.open_btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        List<Object> list = new ArrayList<>();
                        list.add(v);
                        MobileDispatcher.monitorListener(list, "com/fenvelio/knowall/appstore/adapter/GridGameAdapter$5",
                                "onClick", "onClick(Landroid/view/View;)V");
                        if (!TextUtils.isEmpty(appDetail.getApk())) {
                            CommonUtility.addTask(appDetail.getDownurl(),
                                    appDetail.getName(), context,
                                    appDetail.getSlogourl(), 0,
                                    appDetail.getApk(), ManageService.downloadMgr);
                        } else {
                            CommonUtility.showToast(context, context.getString(R.string.down_pkg_null));
                        }
                    }
                });
                break;
        }
    }

    private void setItemData(ViewHolder viewHolder, SimpleAppInfo appDetail, int position, ViewGroup parent) {
        // A null or empty size string is shown as an empty text rather than the literal value.
        viewHolder.app_size.setText(TextUtils.isEmpty(appDetail.getSize()) ? "" : appDetail.getSize());
        viewHolder.nameTextView.setText(appDetail.getName());

        // The icon loads from the item's icon URL, with default_icon_bg as the default image.
        BitmapHelp.getBitmapUtils(context, R.drawable.default_icon_bg).display(viewHolder.appLogo, appDetail.getSlogourl());

        // The button state is recomputed on every bind, because installed versions and download
        // flags can change between redraws.
        commonButtonState(viewHolder, appDetail, position);
    }

    /**
     * A null list is ignored. Otherwise each element is appended in order, then the grid is told
     * to refresh once.
     */
    public void addList(List<SimpleAppInfo> list) {
        if (list != null) {
            Iterator<SimpleAppInfo> it = list.iterator();
            while (it.hasNext()) {
                appList.add(it.next());
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // A null or empty list reports zero cells, so the grid draws nothing instead of failing.
        return appList == null || appList.size() <= 0 ? 0 : appList.size();
    }

    @Override
    public Object getItem(int position) {
        return appList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The list index doubles as the item id.
        return position;
    }

    /**
     * Returns the item's package only when it is a key in installedMap, otherwise an empty string.
     * It returns the same empty string for a null item or a null package.
     */
    public String getLocalPkg(SimpleAppInfo appDetail) {
        return (appDetail != null && appDetail.getApk() != null && ManageService.installedMap.containsKey(appDetail.getApk())) ? appDetail.getApk() : "";
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Views are looked up only when a new cell is inflated. Reused cells get them back from
        // the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.home_game_item, null);
            viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.app_name);
            viewHolder.app_size = (TextView) convertView.findViewById(R.id.app_size);
            viewHolder.appLogo = (ImageView) convertView.findViewById(R.id.app_logo_im);
            viewHolder.open_btn = (TextView) convertView.findViewById(R.id.open_btn);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The listener is set again on each bind so it uses this bind's position. It reads the
        // list at click time, so a list changed in between yields that position's current item.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "com/fenvelio/knowall/appstore/adapter/GridGameAdapter$1", "onClick",
                        "onClick(Landroid/view/View;)V");
                // Passes the game id, package and name to the detail screen. Any exception, such
                // as a stale position, is swallowed.
                try {
                    Intent intent = new Intent();
                    intent.setClass(context, GameDetailActivity.class);
                    intent.putExtra("gid", appList.get(position).getId());
                    intent.putExtra("pkg", appList.get(position).getApk());
                    intent.putExtra("appName", appList.get(position).getName());
                    context.startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

        setItemData(viewHolder, appList.get(position), position, parent);
        return convertView;
    }

    /**
     * Holds the four child views of one cell so binding avoids repeated findViewById calls.
     */
    class ViewHolder {
        public TextView nameTextView;
        public TextView app_size;
        public ImageView appLogo;
        public TextView open_btn;
    }
}
