/*
 * Shows MusicInfo entries in a RecyclerView and lets the user toggle each entry's selection by
 * tapping its row. The toggle writes mSelect on the MusicInfo object itself, so whoever holds the
 * list from getList sees the picks. Each row shows the title, or the display name when the title
 * is empty.
 */
package com.valnera.app.bombay.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valnera.app.bombay.R;
import com.valnera.music.MusicInfo;

import java.util.ArrayList;
import java.util.List;

public class MusicAddRAdapter extends RecyclerView.Adapter<MusicAddRAdapter.MusicAddViewHolder> {
  private List<MusicInfo> mList;

  public MusicAddRAdapter() {
    mList = new ArrayList<MusicInfo>();
  }

  @Override
  public MusicAddViewHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_music_add, parent, false);
    return new MusicAddViewHolder(view);
  }

  @Override
  public void onBindViewHolder(MusicAddViewHolder holder,
                               int position) {
    final MusicInfo item = mList.get(position);
    if (!TextUtils.isEmpty(item.mTitle)) {
      holder.tv_music_title.setText(item.mTitle);
    } else {
      holder.tv_music_title.setText(item.mDisplayName);
    }
    if (item.mSelect) {
      holder.iv_music_state.getDrawable().setLevel(1);
    } else {
      holder.iv_music_state.getDrawable().setLevel(0);
    }
    // The listener captures the item and its bound position; a tap flips mSelect and asks for a
    // rebind of that position, which redraws the indicator at level 1 or 0.
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (item.mSelect) {
          item.mSelect = false;
        }  else {
          item.mSelect = true;
        }
        MusicAddRAdapter.this.notifyItemChanged(position);
      }
    });
  }

  @Override
  public int getItemCount() {
    return mList.size();
  }

  public List<MusicInfo> getList() {
    return mList;
  }

  public void setList(List<MusicInfo> list) {
    mList = list;
    MusicAddRAdapter.this.notifyDataSetChanged();
  }

  /**
   * Appends without a duplicate check and notifies only the new last position.
   */
  public void addItemNotCheck(MusicInfo info) {
    mList.add(info);
    notifyItemInserted(mList.size() - 1);
  }

  /**
   * Skips an entry whose mUrl equals that of one already listed; each listed entry needs a
   * non-null mUrl for this equals call.
   */
  public void addItem(MusicInfo info) {
    for (MusicInfo i : mList) {
      if (i.mUrl.equals(info.mUrl)) {
        return;
      }
    }

    mList.add(info);
    notifyItemInserted(mList.size() - 1);
  }

  public class MusicAddViewHolder extends RecyclerView.ViewHolder {
    public TextView tv_music_title;
    public ImageView iv_music_state;

    public MusicAddViewHolder(View view) {
      super(view);
      tv_music_title = view.findViewById(R.id.tv_music_title);
      iv_music_state = view.findViewById(R.id.iv_music_state);
    }
  }
}
