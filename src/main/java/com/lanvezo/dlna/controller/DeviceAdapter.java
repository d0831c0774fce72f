/*
 * Supplies the rows of a list of renderers, each showing an icon, the renderer's name and a mark
 * image. It also remembers one renderer as selected. setSelected stores that renderer and calls
 * notifyDataSetChanged, so the visible rows are bound again and the mark moves to the new choice.
 */
package com.lanvezo.dlna.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvezo.app.R;

import java.util.List;

import middleware.dlna.RenderList;

/** The rows of the cast dialog: the phone and the renderers, with the chosen one marked. */
public class DeviceAdapter extends BaseAdapter {

    private final Context context;
    private final List<RenderList> renderers;
    /**
     * getView compares this by reference, so only the very object held in renderers shows the
     * marked image; null marks no row.
     */
    private RenderList selected;

    public DeviceAdapter(Context context, List<RenderList> renderers) {
        this.context = context;
        this.renderers = renderers;
    }

    public void setSelected(RenderList renderer) {
        selected = renderer;
        notifyDataSetChanged();
    }

    public RenderList getSelected() {
        return selected;
    }

    @Override
    public int getCount() {
        return renderers.size();
    }

    @Override
    public Object getItem(int position) {
        return renderers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused whenever the list offers one and only a new row is inflated, so
        // every view below must be set on each call to overwrite the previous renderer's values.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.cell_dlna, parent, false);
        }
        // The entry whose UUID equals the literal my_phone_for_dlna gets the phone icon; every
        // other entry gets the TV icon.
        RenderList renderer = renderers.get(position);
        ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(
                "my_phone_for_dlna".equals(renderer.getUUID()) ? R.drawable.dlna_phone_icon : R.drawable.dlna_tv_icon);
        ((TextView) convertView.findViewById(R.id.text)).setText(renderer.getName());
        ((ImageView) convertView.findViewById(R.id.set)).setImageResource(
                renderer == selected ? R.drawable.set_icon_f : R.drawable.set_icon);
        return convertView;
    }
}
