/*
 * Shows the stored favorites in a swipe list and lets the user open one, delete one, or clear them
 * all. Each job is keyed by a path string: the string given to getContent comes back as params[0]
 * in taskWorking, which reads or changes FavStore, and then in taskComplete, which updates favList
 * and redraws. Deleting one item triggers a fresh load when it completes, while clearing all
 * empties favList in place. FavAdapter reads favList directly, so favList is only replaced or
 * changed just before notifyDataSetChanged. Opening a row goes straight to FilmDetailActivity when
 * MainApplication.isVip is set, and through VideoAlertHelper otherwise.
 */
package com.lanvezo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.data.FavItem;
import com.lanvezo.app.data.FavStore;
import com.lanvezo.app.dialog.CustomDialogHelper;
import com.lanvezo.app.dialog.OkCancelListener;
import com.lanvezo.app.dialog.VideoAlertHelper;
import com.lanvezo.app.image.DelayedImageView;
import com.lanvezo.app.util.ImageLoader;
import com.lanvezo.app.util.StringUtil;
import com.lanvezo.app.util.TaskListener;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;

import java.util.ArrayList;
import java.util.List;

public class FavActivity extends BaseActivity implements TaskListener {

    private final String TAG = FavActivity.class.getSimpleName();

    private Context context;
    private SwipeListView swipeList;

    /**
     * The list the adapter draws from. It starts empty, so getCount returns 0 until the first load
     * completes. It is later replaced by loadedList or cleared in place.
     */
    private List<FavItem> favList = new ArrayList<FavItem>();
    // Filled by the worker thread; taskComplete hands it to the adapter on the main thread.
    private List<FavItem> loadedList = favList;

    /**
     * Also referenced from the remove-button listener inside FavAdapter, which redraws through
     * this field.
     */
    private FavAdapter adapter;

    // Number of rows currently swiped open
    private int openCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);


        // Kept for showClearDialog, which is called from inside an anonymous listener where "this"
        // is not the activity.
        context = this;
        adapter = new FavAdapter();
        swipeList = findViewById(R.id.swipelistview1);
        swipeList.setAdapter(adapter);
        swipeList.setSwipeListViewListener(new BaseSwipeListViewListener() {
                @Override
                public void a(int position) {
                    // The id is made final so both the direct path and the OK callback open the
                    // same item. position indexes favList, so that row must still exist there.
                    final String favId = String.valueOf(favList.get(position).id);
                    if (MainApplication.isVip) {
                        openDetail(favId);
                    }else{
                        VideoAlertHelper.showAlert(FavActivity.this, new OkCancelListener() {
                            @Override
                            public void onOk() {
                                openDetail(favId);
                            }

                            @Override
                            public void onCancel() {
                                MainApplication.onVideoAlertCancel(FavActivity.this);
                            }
                        });
                    }
                    // The base handler runs after the detail screen or the alert has been started,
                    // in both branches.
                    super.a(position);
                }

                @Override
                public void a(int position, boolean isSlide) {
                    // openCount goes up here and down in b(int, boolean). taskComplete sets it
                    // back to 0 after a clear-all, because no rows are left.
                    openCount++;
                    super.a(position, isSlide);
                }

                @Override
                public void b(int position, boolean isSlide) {
                    openCount--;
                    super.b(position, isSlide);
                }

        });
        // Registers this activity as the task listener, then starts the first load under the
        // "/loadfav.php" key.
        setAsyncListener(this);
        getContent("/loadfav.php");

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
    protected void prepareTopbar() {
        setTopbarLeftbtn(R.drawable.topbar_back, R.string.videofav,
                new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<Object> list = new ArrayList<>();
                        list.add(v);
                        MobileDispatcher.monitorListener(list, "", "onClick",
                                "onClick(Landroid/view/View;)V");
                        finish();
                    }
                });

        // The right button has no image or text. Taps are ignored while favList is null or empty,
        // so the clear dialog only appears when there is something to clear.
        setTopbarRightbtn(null, "", new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "", "onClick",
                        "onClick(Landroid/view/View;)V");
                if (favList == null || favList.size() <= 0) {
                    return;
                }

                showClearDialog();
            }
        });

    }

    @Override
    public void taskComplete(String url, String[] params) {
        // Branches on the same key that was passed to getContent. For a load, it swaps in the list
        // that taskWorking built and then redraws.
        if (params[0].equals("/loadfav.php")) {
            favList = loadedList;
            adapter.notifyDataSetChanged();
        }else if(params[0].equals("/delfav.php")){
            // After a single delete, favList is not edited here. The list is reloaded from
            // FavStore so that it matches the store after the removal.
            getContent("/loadfav.php");
        }else if(params[0].equals("/delallfav.php")){
            // For a clear-all, the current list object is emptied rather than reloaded, and the
            // adapter sees zero rows.
            favList.clear();
            adapter.notifyDataSetChanged();
            openCount = 0;
        }
    }

    @Override
    public String taskWorking(String[] params) {
        if (params[0].equals("/loadfav.php")) {
            // A fresh list is built instead of filling favList. This leaves the list the adapter
            // is showing untouched until taskComplete assigns it.
            List<FavItem> list = new ArrayList<FavItem>();
            FavItem[] fis = FavStore.getInstance().getFavorites();
            for(int i=0;i<fis.length;i++){
                list.add(fis[i]);
            }
            loadedList = list;
        }else if(params[0].equals("/delfav.php")){
            // If params[1] is missing or is not a number, the exception is swallowed and
            // removeFavorite is called with -1.
            int delId = -1;
            try{
                delId = Integer.parseInt(params[1]);
            }catch(Exception e){
            }
            FavStore.getInstance().removeFavorite(delId);
        }else if(params[0].equals("/delallfav.php")){
            FavStore.getInstance().clearFavorites();
        }
        // Every branch returns an empty string. The results are carried through FavStore and
        // loadedList, not through the return value.
        return "";
    }

    /**
     * Caches a row's child views. It is stored as the row's tag so that recycled rows skip
     * findViewById.
     */
    class ViewHolder {
        TextView nameView;
        TextView timeView;
        Button removeBtn;
        DelayedImageView iconView;
    }

    class FavAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The null check keeps the list empty rather than throwing if favList is ever unset.
            return favList == null ? 0 : favList.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return placeholders. Rows are looked up by position in favList
            // everywhere else.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when there is no recycled view. Otherwise the holder is
            // taken back from the view's tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.cell_history2, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.timeView = (TextView) convertView.findViewById(R.id.time);
                holder.iconView = (DelayedImageView) convertView.findViewById(R.id.icon);
                holder.removeBtn = (Button) convertView.findViewById(R.id.remove);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            FavItem fd = favList.get(position);
            holder.nameView.setText(fd.name);
            holder.timeView.setText(fd.time);

            // Only rows with a non-empty imageUrl ask ImageLoader for an image. Other rows leave
            // the icon view as it is.
            if(!StringUtil.isEmpty(fd.imageUrl)){
                ImageLoader.displayImage(fd.imageUrl, holder.iconView);
            }

            // The position is stored on the button so the listener reads the row index when it is
            // tapped.
            holder.removeBtn.setTag(position);
            holder.removeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<Object> list = new ArrayList<>();
                    list.add(v);
                    MobileDispatcher.monitorListener(list, "com/lanvezo/app/activity/FavActivity$MeAdapter$1", "onClick",
                            "onClick(Landroid/view/View;)V");
                    // Reads the index back from the tag and takes that row's item before calling
                    // the swipe list's g, b and a methods with this position.
                    int delIndex = (Integer) v.getTag();
                    final FavItem removeFd = favList.get(delIndex);
                    swipeList.g();
                    swipeList.b(position);
                    swipeList.a(position);

                    // The item id is passed as a second argument. It arrives as params[1] and is
                    // parsed back to an int in taskWorking. For example, id 42 is sent as "42".
                    getContent("/delfav.php", ""+removeFd.id);

                    adapter.notifyDataSetChanged();
                }
            });

            return convertView;
        }
    }

    /**
     * Passes the favorite's id to FilmDetailActivity under the "vid" extra.
     */
    private void openDetail(String id) {
        Intent intent = new Intent(FavActivity.this, FilmDetailActivity.class);
        intent.putExtra("vid", id);
        startActivity(intent);
    }


    /**
     * The OK listener dismisses the dialog and then starts the "/delallfav.php" task. The cancel
     * listener only dismisses the dialog.
     */
    private void showClearDialog() {
        CustomDialogHelper.showDialog(context, "",
                null, R.string.ok,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<Object> list = new ArrayList<>();
                        list.add(v);
                        MobileDispatcher.monitorListener(list, "", "onClick",
                                "onClick(Landroid/view/View;)V");
                        CustomDialogHelper.dismissDialog();
                        getContent("/delallfav.php");
                    }
                }, R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<Object> list = new ArrayList<>();
                        list.add(v);
                        MobileDispatcher.monitorListener(list, "", "onClick",
                                "onClick(Landroid/view/View;)V");
                        CustomDialogHelper.dismissDialog();
                    }
                }, true);
    }

}
