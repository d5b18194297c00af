/*
 * Shows one page of a shared label list as grid cells. The constructor fixes the page and the page
 * size, and every index the grid passes in is offset by page * pageSize into the full list. Each
 * cell shows the label's name and its image, and recycles its views through a ViewHolder kept in
 * the view's tag.
 */
package com.pelralia.mall.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pelralia.mall.R;
import com.pelralia.mall.model.HomeModel;

import java.util.List;

public class LabelGridAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private int page;
    private int pageSize;
    private List<HomeModel.Label> labels;

    public LabelGridAdapter(Context context, List<HomeModel.Label> labels, int page, int pageSize) {
        this.inflater = LayoutInflater.from(context);
        this.labels = labels;
        this.page = page;
        this.pageSize = pageSize;
    }

    @Override
    public int getCount() {
        // A full page while more labels lie beyond this page, otherwise the remainder. With 10
        // labels and pageSize 8, page 0 gives 8 and page 1 gives 10 - 8 = 2. The page must not
        // start past the list's end.
        return labels.size() > (page + 1) * pageSize ? pageSize : labels.size() - page * pageSize;
    }

    @Override
    public Object getItem(int i) {
        return labels.get(page * pageSize + i);
    }

    @Override
    public long getItemId(int i) {
        return page * pageSize + i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        int position = page * pageSize + i;
        HomeModel.Label item = labels.get(position);

        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_gridview, viewGroup, false);
            holder = new ViewHolder();
            holder.labelView = (TextView) convertView.findViewById(R.id.textView);
            holder.imageView = (SimpleDraweeView) convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.labelView.setText(item.getLabel_name());
        // TextUtils.isEmpty is true for both null and empty text, so either case shows the bundled
        // default_label image.
        if (TextUtils.isEmpty(item.getLabel_img())) {
            holder.imageView.setActualImageResource(R.mipmap.default_label);
        } else {
            holder.imageView.setImageURI(item.getLabel_img());
        }
        return convertView;
    }

    class ViewHolder {
        TextView labelView;
        SimpleDraweeView imageView;
    }
}
