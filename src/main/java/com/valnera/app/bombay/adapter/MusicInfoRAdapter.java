/*
 * Shows a playlist of MusicInfo entries in a RecyclerView and marks the current track while
 * playback is on. mCurrent and mMusicState together decide which row shows indicator level 1, and
 * changing either one or replacing the list rebinds every row. Row taps go to an
 * OnItemClickListener, which starts as a no-op, so taps before a listener is set do nothing.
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

public class MusicInfoRAdapter extends RecyclerView.Adapter<MusicInfoRAdapter.MusicInfoViewHolder> {
  private List<MusicInfo> mList;
  /**
   * Index of the current track; setList resets it to 0.
   */
  private int mCurrent;
  private boolean mMusicState;
  private OnItemClickListener mListener;

  public MusicInfoRAdapter() {
    mMusicState = false;
    mList = new ArrayList<MusicInfo>();
    mListener = new OnItemClickListener() {
      @Override
      public void onItemClick(View view, int position) {
      }
    };
  }

  @Override
  public MusicInfoViewHolder onCreateViewHolder(ViewGroup parent,
                                                int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_music, parent, false);
    return new MusicInfoViewHolder(view);
  }

  @Override
  public void onBindViewHolder(MusicInfoViewHolder holder,
                               int position) {
    MusicInfo info = mList.get(position);

    if (!TextUtils.isEmpty(info.mTitle)) {
      holder.tv_music_title.setText(info.mTitle);
    } else {
      holder.tv_music_title.setText(info.mDisplayName);
    }
    // Only the row at mCurrent gets level 1, and only while mMusicState is true; for example,
    // mCurrent 2 with playback off leaves every row at level 0.
    if (position == mCurrent && mMusicState) {
      holder.iv_music_state.getDrawable().setLevel(1);
    } else {
      holder.iv_music_state.getDrawable().setLevel(0);
    }

    // The position from bind time is passed to the listener together with the row view.
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mListener.onItemClick(holder.itemView, position);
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
    mCurrent = 0;
    MusicInfoRAdapter.this.notifyDataSetChanged();
  }

  public void setCurrent(int current) {
    // An index above the list size is ignored and the previous current track stays.
    if (mList.size() < current) {
      return;
    }
    mCurrent = current;
    MusicInfoRAdapter.this.notifyDataSetChanged();
  }

  public MusicInfo getCurrentMusicInfo() {
    // Returns null when there is no current entry, for example after setList with an empty list.
    if (mCurrent < 0 || mCurrent >= mList.size()) {
      return null;
    }
    return mList.get(mCurrent);
  }

  public void setMusicState(boolean state) {
    mMusicState = state;
    MusicInfoRAdapter.this.notifyDataSetChanged();
  }

  public void setOnItemClickListener(OnItemClickListener listener) {
    mListener = listener;
  }

  public interface OnItemClickListener {
    void onItemClick(View view, int position);
  }

  public class MusicInfoViewHolder extends RecyclerView.ViewHolder {
    public TextView tv_music_title;
    public ImageView iv_music_state;

    public MusicInfoViewHolder(View view) {
      super(view);
      tv_music_title = view.findViewById(R.id.tv_music_title);
      iv_music_state = view.findViewById(R.id.iv_music_state);
    }
  }
}
