/*
 * Feeds an expandable home-page list in which each HomeBlock is a group and each HomeBlockData in
 * it is a child row. A group row shows a text title or a title image plus a more button. A child
 * row shows one, two or three image tiles, chosen by its rows value. Tile sizes are computed once
 * from the screen width, and each clickable tile or button carries a tag that the shared click
 * listeners use to look the item up again in blocks before navigating through HomeHelper. The last
 * child of a group also shows the block's ad when one is set.
 */
package com.lanvezo.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.lanvezo.app.ad.AdMplus;
import com.lanvezo.app.ad.AdMplusParser;
import com.lanvezo.app.ad.AdUrlReportThread;
import com.lanvezo.app.ad.AdMaterial;
import com.lanvezo.app.bean.HomeBlock;
import com.lanvezo.app.bean.HomeBlockContent;
import com.lanvezo.app.bean.HomeBlockData;
import com.lanvezo.app.fragments.home.HomeHelper;
import com.lanvezo.app.util.ActivityRouter;
import com.lanvezo.app.util.ImageLoader;
import com.lanvezo.app.util.ScreenUtil;
import com.lanvezo.app.util.StringUtil;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;

public class HomeAdapter2 extends BaseExpandableListAdapter {

	/**
	 * Tag stored on each tile so contentClickListener can find the HomeBlockContent at
	 * blocks[groupIndex].datas[childIndex].contents[contentIndex] when the tile is clicked.
	 */
	class BlockPosition {
		int groupIndex;
		int childIndex;
		int contentIndex;

		public BlockPosition(int groupIndex, int childIndex, int contentIndex) {
			this.groupIndex = groupIndex;
			this.childIndex = childIndex;
			this.contentIndex = contentIndex;
		}
	}

	private Context context;
	private Activity activity;
	/**
	 * One loader is shared by all binds, and its default image applies to the whole loader, so
	 * every bind sets it right before its displayImage calls.
	 */
	private ImageLoader imageLoader;
	private List<HomeBlock> blocks;

	/**
	 * Computed once in the constructor and shared by every image of the same layout, so a change
	 * to one of these objects affects all tiles that use it.
	 */
	private FrameLayout.LayoutParams fullWidthParams;
	private FrameLayout.LayoutParams halfWidthParams;
	private FrameLayout.LayoutParams thirdWidthParams;

	public HomeAdapter2(Activity activity) {
		this.activity = activity;
		this.context = this.activity;
		this.imageLoader = new ImageLoader(this.activity);
		initLayoutParams();
	}

	/**
	 * Selects which branch of getChildView runs; nothing in this class changes it from true.
	 */
	private boolean liveMode = true;

	/**
	 * Each tile width is the screen width minus the margins around and between tiles, divided by
	 * the tile count; the height follows from a fixed aspect ratio and is truncated to int.
	 * Example with screen width 1080 and margin 30: one tile is 1020 x 478, two tiles are 495 x
	 * 330 (192555 / 582 = 330.85), and three tiles are 320 x 433 (145280 / 335 = 433.67).
	 */
	private void initLayoutParams() {
		int screenWidth = ScreenUtil.getScreenWidth(this.context);
		int margin = this.context.getResources().getDimensionPixelSize(
				R.dimen.block_child_margin);

		// 单图：整行宽，宽高比 1020:478
		int w1 = screenWidth - 2 * margin;
		int h1 = (int) (478.0f * w1 / 1020.0f);
		fullWidthParams = new FrameLayout.LayoutParams(w1, h1);

		// 两图：半行宽，宽高比 582:389
		int w2 = (screenWidth - 3 * margin) / 2;
		int h2 = (int) (389.0f * w2 / 582.0f);
		halfWidthParams = new FrameLayout.LayoutParams(w2, h2);

		// 三图：三分之一行宽，宽高比 335:454
		int w3 = (screenWidth - 4 * margin) / 3;
		int h3 = (int) (454.0f * w3 / 335.0f);
		thirdWidthParams = new FrameLayout.LayoutParams(w3, h3);
	}

	/**
	 * Fills the single-tile layout from contents[0], so the contents list must not be empty.
	 */
	private void bindOneItem(LinearLayout tag, HomeBlockData block, BlockPosition position1) {
		LinearLayout base1 = (LinearLayout) tag.findViewById(R.id.base1);
		FrameLayout contentLayout1 = (FrameLayout) base1
				.findViewById(R.id.framelayout_image_content);
		ImageView image1 = (ImageView) contentLayout1
				.findViewById(R.id.image_child);
		TextView title1 = (TextView) base1
				.findViewById(R.id.textview_child_title);

		HomeBlockContent content1 = block.getContents().get(0);

		title1.setText(content1.getTitle());

		image1.setLayoutParams(fullWidthParams);

		contentLayout1.setTag(position1);
		contentLayout1.setOnClickListener(contentClickListener);

		imageLoader.setDefaultImage(R.drawable.default_intro1);
		imageLoader.displayImage(content1.getImg(), image1, false);
	}

	/**
	 * Works like bindOneItem for two half-width tiles; contents must hold at least two entries,
	 * read as indices 0 and 1.
	 */
	private void bindTwoItems(LinearLayout tag, HomeBlockData block,
			BlockPosition position1, BlockPosition position2) {

		LinearLayout base1 = (LinearLayout) tag.findViewById(R.id.base1);
		LinearLayout base2 = (LinearLayout) tag.findViewById(R.id.base2);

		FrameLayout contentLayout1 = (FrameLayout) base1
				.findViewById(R.id.framelayout_image_content);
		FrameLayout contentLayout2 = (FrameLayout) base2
				.findViewById(R.id.framelayout_image_content);

		ImageView image1 = (ImageView) contentLayout1
				.findViewById(R.id.image_child);
		ImageView image2 = (ImageView) contentLayout2
				.findViewById(R.id.image_child);

		TextView title1 = (TextView) base1
				.findViewById(R.id.textview_child_title);
		TextView title2 = (TextView) base2
				.findViewById(R.id.textview_child_title);

		HomeBlockContent content1 = block.getContents().get(0);
		HomeBlockContent content2 = block.getContents().get(1);

		title1.setText(content1.getTitle());
		title2.setText(content2.getTitle());

		image1.setLayoutParams(halfWidthParams);
		image2.setLayoutParams(halfWidthParams);

		contentLayout1.setTag(position1);
		contentLayout1.setOnClickListener(contentClickListener);

		contentLayout2.setTag(position2);
		contentLayout2.setOnClickListener(contentClickListener);

		imageLoader.setDefaultImage(R.drawable.default_intro2);
		imageLoader.displayImage(content1.getImg(), image1, false);
		imageLoader.displayImage(content2.getImg(), image2, false);
	}

	/**
	 * Three-tile variant; contents needs at least three entries, and the tiles' BlockPositions use
	 * contentIndex 0, 1 and 2.
	 */
	private void bindThreeItems(LinearLayout tag, HomeBlockData block,
			BlockPosition position1, BlockPosition position2,
			BlockPosition position3) {
		LinearLayout base1 = (LinearLayout) tag.findViewById(R.id.base1);
		LinearLayout base2 = (LinearLayout) tag.findViewById(R.id.base2);
		LinearLayout base3 = (LinearLayout) tag.findViewById(R.id.base3);

		FrameLayout contentLayout1 = (FrameLayout) base1
				.findViewById(R.id.framelayout_image_content);
		FrameLayout contentLayout2 = (FrameLayout) base2
				.findViewById(R.id.framelayout_image_content);
		FrameLayout contentLayout3 = (FrameLayout) base3
				.findViewById(R.id.framelayout_image_content);

		ImageView image1 = (ImageView) contentLayout1
				.findViewById(R.id.image_child);
		ImageView image2 = (ImageView) contentLayout2
				.findViewById(R.id.image_child);
		ImageView image3 = (ImageView) contentLayout3
				.findViewById(R.id.image_child);

		TextView title1 = (TextView) base1
				.findViewById(R.id.textview_child_title);
		TextView title2 = (TextView) base2
				.findViewById(R.id.textview_child_title);
		TextView title3 = (TextView) base3
				.findViewById(R.id.textview_child_title);

		HomeBlockContent content1 = block.getContents().get(0);
		HomeBlockContent content2 = block.getContents().get(1);
		HomeBlockContent content3 = block.getContents().get(2);

		title1.setText(content1.getTitle());
		title2.setText(content2.getTitle());
		title3.setText(content3.getTitle());

		image1.setLayoutParams(thirdWidthParams);
		image2.setLayoutParams(thirdWidthParams);
		image3.setLayoutParams(thirdWidthParams);

		contentLayout1.setTag(position1);
		contentLayout1.setOnClickListener(contentClickListener);

		contentLayout2.setTag(position2);
		contentLayout2.setOnClickListener(contentClickListener);

		contentLayout3.setTag(position3);
		contentLayout3.setOnClickListener(contentClickListener);

		imageLoader.setDefaultImage(R.drawable.default_intro3);
		imageLoader.displayImage(content1.getImg(), image1, false);
		imageLoader.displayImage(content2.getImg(), image2, false);
		imageLoader.displayImage(content3.getImg(), image3, false);
	}

	/**
	 * Only the first AdMaterial is used, so getMaterials must be non-empty. The container is shown only when
	 * that AdMaterial has a URL.
	 */
	private void bindAd(final AdMplus ad, ImageView adImage, FrameLayout layout) {
		AdMaterial mtr = ad.getMaterials().get(0);
		// An empty material URL leaves the container hidden, as getChildView left it, and sends no
		// impression report.
		if (!StringUtil.isEmpty(mtr.getUrl())) {
			// load ad image
			switch (mtr.getType()) {
			case GIF:
				imageLoader.displayImage(mtr.getUrl(), adImage, true);
				break;
			default:
				imageLoader.displayImage(mtr.getUrl(), adImage, false);
				break;
			}
			layout.setVisibility(View.VISIBLE);
			// report impression urls
			List<String> iUrls = AdMplusParser.getImpressionUrls(ad);
			// Impression URLs go out on a new AdUrlReportThread each time the group's last child
			// is bound, and that bind can happen again as the list scrolls.
			if (iUrls != null && iUrls.size() > 0) {
				new AdUrlReportThread(iUrls, null).start();
			}
		}

		// Without a click-through URL the listener is cleared, so a recycled container does not
		// keep the previous ad's click handler.
		if (!StringUtil.isEmpty(ad.getClickThroughUrl())) {
			// goto url when ad clicked
			layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					List<Object> views = new ArrayList<Object>();
					views.add(v);
					MobileDispatcher.monitorListener(views,
							"com/lanvezo/app/adapter/HomeAdapter2$1", "onClick",
							"onClick(Landroid/view/View;)V");
					// Opens the click-through URL first, then reports the click URLs on a separate
					// thread; each bind sets a new listener that captures that bind's ad.
					ActivityRouter.openUrl(activity, ad.getClickThroughUrl());
					List<String> clickUrls = AdMplusParser.getClickUrls(ad);
					if (clickUrls != null && clickUrls.size() > 0) {
						new AdUrlReportThread(clickUrls, null).start();
					}
				}
			});
		} else layout.setOnClickListener(null);
	}

	/**
	 * Replaces the whole data set by reference and redraws; later edits to the list or its blocks
	 * show up on the next redraw.
	 */
	public void setBlocks(List<HomeBlock> blocks) {
		this.blocks = blocks;
		this.notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = this.activity.getLayoutInflater().inflate(
					R.layout.cell_home_block_child, null);
		}

		LinearLayout tag1 = (LinearLayout) convertView
				.findViewById(R.id.child_tag1);
		LinearLayout tag2 = (LinearLayout) convertView
				.findViewById(R.id.child_tag2);
		LinearLayout tag3 = (LinearLayout) convertView
				.findViewById(R.id.child_tag3);
		FrameLayout adContainer = (FrameLayout) convertView
				.findViewById(R.id.layout_ad);

		// All four parts are hidden first, so a recycled row shows only what this bind turns back
		// on.
		tag1.setVisibility(View.GONE);
		tag2.setVisibility(View.GONE);
		tag3.setVisibility(View.GONE);
		adContainer.setVisibility(View.GONE);

		// Both indices must be in range; the rows value chosen below also fixes how many contents
		// the bind method reads.
		HomeBlockData block = blocks.get(groupPosition).getDatas()
				.get(childPosition);
		// Both branches run the same rows switch; the live branch first applies the group-title
		// check.
		if (!liveMode) {
			switch (block.getRows()) {
			case 1:
				bindOneItem(tag1, block, new BlockPosition(groupPosition,
						childPosition, 0));
				tag1.setVisibility(View.VISIBLE);
				break;
			case 2:
				bindTwoItems(tag2, block, new BlockPosition(groupPosition,
						childPosition, 0), new BlockPosition(groupPosition,
						childPosition, 1));
				tag2.setVisibility(View.VISIBLE);
				break;
			case 3:
				bindThreeItems(tag3, block, new BlockPosition(groupPosition,
						childPosition, 0), new BlockPosition(groupPosition,
						childPosition, 1), new BlockPosition(groupPosition,
						childPosition, 2));
				tag3.setVisibility(View.VISIBLE);
				break;
			default:
				return null;
			}
		} else {
			// 检查，BesTV Live，只显示左边
			if (!TextUtils.isEmpty(blocks.get(groupPosition).getTitle())) {
				// A matching group title forces the row to one tile and keeps only its first
				// content. The change is written back into the shared block, so later binds and
				// contentClickListener both see the trimmed data. Example: rows 3 with three
				// contents becomes rows 1 with one content.
				if (blocks.get(groupPosition).getTitle().toLowerCase()
						.contains("BesTV Live".toLowerCase())) {
					block.setRows(1);
					if (block.getContents() != null
							&& block.getContents().size() > 1) {
						List<HomeBlockContent> contents = new ArrayList<HomeBlockContent>();
						contents.add(block.getContents().get(0));
						block.setContents(contents);
					}
				}
			}

			switch (block.getRows()) {
			case 1:
				bindOneItem(tag1, block, new BlockPosition(groupPosition,
						childPosition, 0));
				tag1.setVisibility(View.VISIBLE);
				break;
			case 2:
				bindTwoItems(tag2, block, new BlockPosition(groupPosition,
						childPosition, 0), new BlockPosition(groupPosition,
						childPosition, 1));
				tag2.setVisibility(View.VISIBLE);
				break;
			case 3:
				bindThreeItems(tag3, block, new BlockPosition(groupPosition,
						childPosition, 0), new BlockPosition(groupPosition,
						childPosition, 1), new BlockPosition(groupPosition,
						childPosition, 2));
				tag3.setVisibility(View.VISIBLE);
				break;
			default:
				return null;
			}
		}

		// set ad for last child
		if (childPosition + 1 >= this.getChildrenCount(groupPosition)) {
			// Reached only for the last child, where childPosition + 1 equals the count; on the
			// other rows the ad container stays hidden.
			final AdMplus ad = blocks.get(groupPosition).getAdMplus();
			if (ad != null) {
				ImageView adImage = (ImageView) adContainer
						.findViewById(R.id.image_ad);
				bindAd(ad, adImage, adContainer);
			}
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Needs a valid groupPosition whenever blocks is set; a block with null datas counts as
		// zero children.
		int len = 0;
		if (this.blocks != null) {
			List<HomeBlockData> datas = this.blocks.get(groupPosition).getDatas();
			len = datas == null ? 0 : datas.size();
		}
		return len;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return this.blocks == null ? 0 : this.blocks.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = this.activity.getLayoutInflater().inflate(
					R.layout.cell_home_block_group, null);
		}
		TextView title1 = (TextView) convertView
				.findViewById(R.id.textview_group_title);
		ImageView imageGroup = (ImageView) convertView
				.findViewById(R.id.image_group_title);
		Button buttonMore = (Button) convertView
				.findViewById(R.id.btn_group_more);

		// Defaults to the text title; a non-empty title2 is loaded as an image URL and then
		// replaces the text.
		title1.setVisibility(View.VISIBLE);
		imageGroup.setVisibility(View.GONE);
		title1.setText(this.blocks.get(groupPosition).getTitle());

		String title2 = this.blocks.get(groupPosition).getTitle2();
		if (!StringUtil.isEmpty(title2)) {
			// The placeholder is reset here because the tile binds leave their own default on the
			// shared loader.
			imageLoader.setDefaultImage(0);
			imageLoader.displayImage(title2, imageGroup, false);
			title1.setVisibility(View.GONE);
			imageGroup.setVisibility(View.VISIBLE);
		}

		// add btn click listener
		buttonMore.setTag(Integer.valueOf(groupPosition));
		// The group index goes in the tag as an Integer, and blockClickListener parses it back
		// through toString.
		buttonMore.setOnClickListener(blockClickListener);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children are not selectable as list items; taps are handled by the listeners on the
		// tiles and on the ad container.
		return false;
	}

	/**
	 * Shared by every group's more button. Any failure to read the tag or find the block is
	 * printed, and the click then does nothing; otherwise it navigates with the block's attr, pid,
	 * title and url and no image.
	 */
	View.OnClickListener blockClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			List<Object> views = new ArrayList<Object>();
			views.add(v);
			MobileDispatcher.monitorListener(views,
					"com/lanvezo/app/adapter/HomeAdapter2$2", "onClick",
					"onClick(Landroid/view/View;)V");
			HomeBlock block = null;
			try {
				int index = Integer.parseInt(v.getTag().toString());
				block = blocks.get(index);
			} catch (Exception e) {
				System.err.println(e.getMessage());
			}

			if (block != null) {
				HomeHelper.jumpByAttr(activity, block.getAttr(),
						block.getPid(), block.getTitle(), block.getUrl(), null);
			}
		}
	};

	/**
	 * Shared by every tile. The BlockPosition tag is resolved against the current blocks, so a
	 * cast failure or an index out of range after the data changed is printed and ignored instead
	 * of navigating.
	 */
	View.OnClickListener contentClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			List<Object> views = new ArrayList<Object>();
			views.add(v);
			MobileDispatcher.monitorListener(views,
					"com/lanvezo/app/adapter/HomeAdapter2$3", "onClick",
					"onClick(Landroid/view/View;)V");
			BlockPosition p = null;
			HomeBlockContent content = null;
			try {
				p = (BlockPosition) v.getTag();
				int groupIndex = p.groupIndex;
				int childIndex = p.childIndex;
				int contentIndex = p.contentIndex;
				content = blocks.get(groupIndex).getDatas().get(childIndex)
						.getContents().get(contentIndex);
			} catch (Exception e) {
				System.err.println(e.getMessage());
			}

			if (content != null) {
				HomeHelper.jumpByAttr(activity, content.getAttr(),
						content.getPid(), content.getTitle(), content.getUrl(),
						content.getImg());
			}

		}
	};

}
