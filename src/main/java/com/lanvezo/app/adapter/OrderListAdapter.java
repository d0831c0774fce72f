/*
 * Binds a list of order records to rows showing product, fee, order id, creation and expiry time,
 * payment status and payment type. Callers hand over the whole list through setOrders, which
 * triggers a redraw. getView then reads each order by position, and a ViewHolder stored in each
 * row's tag avoids repeating view lookups when rows are recycled.
 */
package com.lanvezo.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvezo.app.R;
import com.lanvezo.app.bean.OrderBean;
import com.lanvezo.app.util.StringUtil;

import java.util.List;

public class OrderListAdapter extends BaseAdapter {

	private Context context;
	private List<OrderBean> orders;

	public OrderListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Keeps the caller's list reference and notifies observers, so the list re-reads the count and
	 * rebinds the visible rows. Passing null shows an empty list.
	 */
	public void setOrders(List<OrderBean> orders) {
		this.orders = orders;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return orders == null ? 0 : orders.size();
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

		ViewHolder holder = null;
		// Only a freshly inflated row looks up its child views. The holder is stored as the view's
		// tag, so a recycled row picks it up again in the else branch.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.cell_orderlist, null);

			holder = new ViewHolder();
			holder.productName = (TextView) convertView.findViewById(R.id.product_name);
			holder.totalFee = (TextView) convertView.findViewById(R.id.total_fee);
			holder.orderId = (TextView) convertView.findViewById(R.id.order_id);
			holder.createTime = (TextView) convertView.findViewById(R.id.create_time);
			holder.expireTime = (TextView) convertView.findViewById(R.id.expire_time);
			holder.payStatus = (TextView) convertView.findViewById(R.id.pay_status);
			holder.payType = (TextView) convertView.findViewById(R.id.pay_type);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		OrderBean orderBean = orders.get(position);
		// Subject and product name are joined as subject(productName), so subject A with product B
		// shows A(B). A null part prints as the word null through string concatenation.
		holder.productName.setText(orderBean.getSubject() + "(" + orderBean.getProductName() + ")");
		holder.totalFee.setText(StringUtil.formatFee(orderBean.getTotalFee()));
		holder.orderId.setText(orderBean.getOrderId());
		holder.createTime.setText(orderBean.getCreateTime());
		holder.expireTime.setText(orderBean.getExpireDate());
		holder.payStatus.setText(orderBean.getPayStatusDesc());
		holder.payType.setText(orderBean.getPayTypeDesc());

		return convertView;
	}

	/**
	 * Holds the seven text views of one order row, looked up once per inflated row.
	 */
	static class ViewHolder {
		TextView productName;
		TextView totalFee;
		TextView orderId;
		TextView createTime;
		TextView expireTime;
		TextView payStatus;
		TextView payType;
	}
}
