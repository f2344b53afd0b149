/*
 * Shows a list of drawables in a ListView, one image per row. Items are only appended through
 * addItem, which refreshes the view, and getView reuses recycled rows through a tagged holder.
 */
package com.valnera.app.bombay.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valnera.app.bombay.R;

import java.util.ArrayList;

public class OperateAdapter extends BaseAdapter {
  public class OperateViewHolder {
    public ImageView iv_operate;

    public OperateViewHolder(View view) {
      iv_operate = view.findViewById(R.id.iv_operate);
    }
  }

  private ArrayList<Drawable> mLst;

  public OperateAdapter () {
    mLst = new ArrayList<Drawable>();
  }

  @Override
  public int getCount() {
    return mLst.size();
  }

  @Override
  public Object getItem(int position) {
    return mLst.get(position);
  }

  /**
   * Every row reports id 0.
   */
  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    OperateViewHolder holder = null;
    // The row is inflated without a parent, so the layout params on the row layout's root are not
    // applied.
    if (convertView == null) {
      convertView = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_operate, null);
      holder = new OperateViewHolder(convertView);
      convertView.setTag(holder);
    } else {
      holder = (OperateViewHolder) convertView.getTag();
    }

    Drawable drawable = mLst.get(position);
    holder.iv_operate.setImageDrawable(drawable);
    return convertView;
  }

  /**
   * Duplicates are allowed, so the same drawable can be added more than once.
   */
  public void addItem(Drawable drawable) {
    mLst.add(drawable);
    notifyDataSetChanged();
  }
}
