/*
 * Shows a list of MusicInfo entries in a ListView, one row per entry, with its title and a
 * selection indicator. setList replaces the backing list by reference and refreshes the view, and
 * getList returns that same list.
 */
package com.valnera.app.bombay.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnera.app.bombay.R;
import com.valnera.music.MusicInfo;

import java.util.ArrayList;
import java.util.List;

public class MusicAddAdapter extends BaseAdapter {
  public class MusicAddView {
    public TextView tv_music_title;
    public ImageView iv_music_state;

    public MusicAddView(View view) {
      tv_music_title = view.findViewById(R.id.tv_music_title);
      iv_music_state = view.findViewById(R.id.iv_music_state);
    }
  }

  private List<MusicInfo> mLstMusicInfo;

  public MusicAddAdapter () {
    mLstMusicInfo = new ArrayList<MusicInfo>();
  }

  public List<MusicInfo> getList() {
    return mLstMusicInfo;
  }

  /**
   * The passed list is kept as is, so later changes made through it show only after another
   * refresh.
   */
  public void setList(List<MusicInfo> list) {
    this.mLstMusicInfo = list;
    this.notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return mLstMusicInfo.size();
  }

  @Override
  public Object getItem(int position) {
    return mLstMusicInfo.get(position);
  }

  /**
   * Every row reports id 0, so ids cannot tell rows apart.
   */
  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    MusicAddView view = null;
    if (convertView == null) {
      convertView = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_music_add, null);
      view = new MusicAddView(convertView);
      convertView.setTag(view);
    } else {
      view = (MusicAddView) convertView.getTag();
    }

    MusicInfo info = mLstMusicInfo.get(position);
    view.tv_music_title.setText(info.mTitle);
    // The indicator's drawable level is 1 for a selected entry and 0 otherwise, so the drawable
    // must respond to levels for the difference to show.
    if (info.mSelect) {
      view.iv_music_state.getDrawable().setLevel(1);
    } else {
      view.iv_music_state.getDrawable().setLevel(0);
    }

    return convertView;
  }
}
