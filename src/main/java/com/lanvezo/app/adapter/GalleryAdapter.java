/*
 * Feeds a gallery-style list of playable items from a JSON array. Each card is sized from the
 * screen and shows a rotating background bitmap, an icon, a name and a play indicator. The hosting
 * screen reports which position is playing through updatePlayingState. getView then shows an
 * animated progress image on that card, a paused image when it is stopped, and a play prompt on
 * every other card. Items come from setItems and are read by index during binding or through
 * getItemNode.
 */
package com.lanvezo.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.lanvezo.app.util.ActivityRouter;
import com.lanvezo.app.util.ImageLoader;
import com.lanvezo.app.util.StringUtil;
import com.fasterxml.jackson.databind.JsonNode;

public class GalleryAdapter extends BaseAdapter {

    Context context;
    Activity activity;
    JsonNode items;
    /**
     * Three background bitmaps cycled by position; setImages stores them without a refresh, so
     * they appear on the next bind.
     */
    private Bitmap[] images;

    /**
     * -1 means no item is playing, and the playing flag only matters while playingPosition names a
     * row.
     */
    private int playingPosition = -1;
    private boolean playing = false;

    /**
     * 获取指定位置的item数据
     */
    public JsonNode getItemNode(int position) {
        // Returns null when no items are set or the position is past the end.
        if (items != null && position < items.size()) {
            return items.get(position);
        }

        return null;
    }

    /**
     * 更新播放状态
     */
    public void updatePlayingState(int position, boolean playing) {
        this.playingPosition = position;
        // Passing -1 always clears playing, whatever flag was given.
        if (playingPosition == -1) {
            this.playing = false;
        } else {
            this.playing = playing;
        }

        notifyDataSetChanged();
    }

    public GalleryAdapter(Activity activity) {
        this.activity = activity;
        // The application context is kept for dip2px and resources, while the activity supplies
        // the inflater and the display size.
        this.context = activity.getApplicationContext();
    }

    public void setItems(JsonNode items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setImages(Bitmap[] images) {
        this.images = images;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.cell_gallery_gb, null);
        }

        int sw = activity.getWindowManager().getDefaultDisplay().getWidth();
        int sh = activity.getWindowManager().getDefaultDisplay().getHeight();

        int sp20 = ActivityRouter.dip2px(context, 20.0F);
        int leftMargin = sp20;
        int rightMargin = sp20;
        int bottomMargin = sp20;

        // 调整大小
        RelativeLayout gbGallery = (RelativeLayout) convertView.findViewById(R.id.gb_gallery_layout);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(gbGallery.getLayoutParams());
        // Each card is four fifths of the screen width and three fifths of its height, so a 1080
        // by 1920 screen gives 864 by 1152.
        lp.width = 4 * sw / 5;
        lp.height = 3 * sh / 5;

        // The first card drops its left margin and the last its right margin, so the outer edges
        // sit flush. With a single item, position 0 takes the first branch.
        if (position == 0) {
            lp.setMargins(0, 0, rightMargin, bottomMargin);
        } else if (position == getCount() - 1) {
            lp.setMargins(leftMargin, 0, 0, bottomMargin);
        } else {
            lp.setMargins(leftMargin, 0, rightMargin, bottomMargin);
        }

        gbGallery.setLayoutParams(lp);

        ImageView gbBg = (ImageView) convertView.findViewById(R.id.gb_bg);
        if (images != null) {
            // Backgrounds repeat every three cards, e.g. position 4 uses images[1], so the array
            // needs at least three entries.
            switch (position % 3) {
                case 0:
                    gbBg.setImageBitmap(images[0]);
                    break;

                case 1:
                    gbBg.setImageBitmap(images[1]);
                    break;

                case 2:
                    gbBg.setImageBitmap(images[2]);
                    break;

                default:
                    break;
            }
        }

        // 播放
        ImageView image1 = (ImageView) convertView.findViewById(R.id.imageView2);
        ImageView progressImg = (ImageView) convertView.findViewById(R.id.progressImg);
        // The progress image's drawable must be an AnimationDrawable set in the layout, or this
        // cast throws.
        AnimationDrawable animation = (AnimationDrawable) progressImg.getDrawable();

        // Only the row at playingPosition shows playback state. Every other row resets to the play
        // prompt and stops its animation, which matters because views are recycled.
        if (playingPosition > -1 && position == playingPosition) {
            // 正在播放
            if (playing) {
                animation.start();
                progressImg.setVisibility(View.VISIBLE);
                image1.setVisibility(View.GONE);
            } else {
                image1.setImageResource(R.drawable.gb_playing2);
                animation.stop();
                progressImg.setVisibility(View.GONE);
                image1.setVisibility(View.VISIBLE);
            }
        } else {
            //点击 播放
            image1.setImageResource(R.drawable.gb_toplay2);
            animation.stop();
            progressImg.setVisibility(View.GONE);
            image1.setVisibility(View.VISIBLE);
        }

        // Each item must be an object with icon and name fields: JsonNode.get returns null for a
        // missing field, and asText is then called on that result.
        JsonNode item = items.get(position);

        ImageView image2 = (ImageView) convertView.findViewById(R.id.imageView1);
        // The icon image is only requested when its text is non-empty.
        if (item.get("icon").asText() != null && !StringUtil.isEmpty(item.get("icon").asText())) {
            ImageLoader.displayImage(item.get("icon").asText(), image2);
        }

        TextView title = (TextView) convertView.findViewById(R.id.textView3);

        title.setText(item.get("name").asText() == null ? "" : item.get("name").asText());

        return convertView;
    }
}
