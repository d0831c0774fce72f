/*
 * Shows one banner as a full-page picture and turns a tap into navigation. newInstance puts the
 * BannerInfo into the fragment arguments, onCreateView reads it back into the banner field and
 * loads its cover image, and onClick uses that field to open either the game detail screen or the
 * in-app web page. The tap is reported to MobileDispatcher before anything opens.
 */
package com.fenvelio.knowall.appstore.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvelio.knowall.appstore.R;
import com.fenvelio.knowall.appstore.bean.BannerInfo;
import com.fenvelio.knowall.appstore.ui.activity.CommonWebActivity;
import com.fenvelio.knowall.appstore.ui.activity.GameDetailActivity;
import com.fenvelio.knowall.appstore.util.ImageUtils;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.Arrays;

/** One page of the banner carousel: the banner's picture; a tap opens the app or the page it names. */
public class HeaderFragment extends Fragment implements View.OnClickListener {
	/**
	 * Key of the serialized banner in the arguments; only newInstance writes it and only
	 * onCreateView reads it.
	 */
	private static final String BANNER = "banner";
	private BannerInfo banner;

	/**
	 * Use this instead of the constructor: the system keeps fragment arguments when it recreates a
	 * fragment, so the banner survives where a plain field would not.
	 */
	public static HeaderFragment newInstance(BannerInfo banner) {
		HeaderFragment fragment = new HeaderFragment();
		Bundle args = new Bundle();
		args.putSerializable(BANNER, banner);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Sets the field that onClick depends on, so a tap can only happen after this has run.
		banner = (BannerInfo) getArguments().getSerializable(BANNER);
		ImageView view = new ImageView(getActivity());
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// FIT_XY stretches the picture to the page's exact size and ignores its aspect ratio.
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		ImageUtils.with(getActivity()).loadImage(banner.getCoverimg(), view, R.drawable.big_long_pic_default);
		view.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Recorded first, so the tap is logged even when no screen opens.
		MobileDispatcher.monitorListener(Arrays.<Object>asList(v), "com/fenvelio/knowall/appstore/ui/fragment/HeaderFragment", "onClick", "onClick(Landroid/view/View;)V");
		Intent intent = null;
		// The click type arrives as text: "0" opens the game detail, "1" opens the web page, and
		// any other number does nothing.
		switch (Integer.valueOf(banner.getClicktype())) {
		case 0:
			intent = new Intent(getActivity(), GameDetailActivity.class);
			// An empty value becomes game id -1; for example "" gives -1 and "42" gives 42.
			intent.putExtra("gid", Integer.valueOf(TextUtils.isEmpty(banner.getValue()) ? "-1" : banner.getValue()));
			intent.putExtra("appName", banner.getTitle());
			break;
		case 1:
			intent = new Intent(getActivity(), CommonWebActivity.class);
			intent.putExtra("title", banner.getTitle());
			intent.putExtra("url", banner.getValue());
			break;
		default:
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}
}
