/*
 * Supplies the home banner's pages: the banner library calls createView once per holder and
 * UpdateUI each time the holder is bound to a page. The bound index is kept in a field, so the
 * click handler, set up once, reports the page shown now. Ad banners take their picture from the
 * first material when there is one, else from the banner's own image URL.
 */
package com.lanvezo.app.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bigkoo.convenientbanner.Holder;
import com.lanvezo.app.ad.AdMplus;
import com.lanvezo.app.bean.HomeBanner;
import com.lanvezo.app.util.ImageLoader;

/**
 * Builds one page of the home banner: the banner's picture (an ad banner shows its first
 * material), reporting taps with the page's index.
 */
public class BannerHolderView implements Holder<HomeBanner> {

    public interface OnBannerClickListener {
        void onBannerClick(int index);
    }

    private final Activity activity;
    private OnBannerClickListener clickListener;
    private ImageView imageView;
    private int position;

    public BannerHolderView(Activity activity) {
        this.activity = activity;
    }

    public void setOnBannerClickListener(OnBannerClickListener listener) {
        clickListener = listener;
    }

    @Override
    public View createView(Context context) {
        // The view is built from the held activity, not from the context passed in.
        imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onBannerClick(position);
                }
            }
        });
        return imageView;
    }

    @Override
    public void UpdateUI(Context context, int position, HomeBanner data) {
        // Overwritten on each bind, so a tap reports the last bound index, e.g. 2 after the holder
        // shows page 2.
        this.position = position;
        String url = data.getImgUrl();
        if (data.isAdBanner()) {
            AdMplus ad = data.getAdMplus();
            // With no materials, or an empty list, the plain image URL read above stays in use.
            if (ad.getMaterials() != null && ad.getMaterials().size() > 0) {
                url = ad.getMaterials().get(0).getUrl();
            }
        }
        ImageLoader.displayImage(url, imageView);
    }
}
