/*
 * Shows a full-screen dialog with a transparent background that lists music in a vertical
 * RecyclerView through MusicInfoRAdapter. The views are built in the constructor, so setMusicList,
 * setCurrentMusic and setMusicState can be called before the dialog is shown. Each of them simply
 * passes its value to the adapter. Row taps and the add/delete button are reported through
 * OnMusicListListener, and the back icon dismisses the dialog.
 */
package com.valnera.app.bombay.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valnera.app.bombay.R;
import com.valnera.app.bombay.adapter.MusicInfoRAdapter;
import com.valnera.music.MusicInfo;
import com.valnera.widget.UIImageView;

import java.util.List;

public class MusicListDialog extends AlertDialog {
    private View mRootView;
    private RecyclerView rv_music;
    private UIImageView uiv_back, uiv_add_delete;
    private MusicInfoRAdapter mMusicInfoRAdapter;

    /**
     * A default listener that does nothing means taps made before setOnMusicListListener is called
     * are ignored instead of throwing.
     */
    private OnMusicListListener mListener = new OnMusicListListener() {
        @Override
        public void onMusicClick(int position) {
        }

        @Override
        public void onMusicUpdate() {
        }
    };

    public MusicListDialog(Context context) {
        super(context);
        // The view is inflated with no parent because the dialog window does not exist yet. The
        // view is attached in onCreate through setContentView.
        mRootView = LayoutInflater.from(context).inflate(R.layout.dialog_music_list, null);
        uiv_back = mRootView.findViewById(R.id.uiv_back);
        uiv_back.setOnClickListener(mOnClickListener);
        uiv_add_delete = mRootView.findViewById(R.id.uiv_add_delete);
        uiv_add_delete.setOnClickListener(mOnClickListener);
        rv_music = mRootView.findViewById(R.id.rv_music);
        rv_music.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        mMusicInfoRAdapter = new MusicInfoRAdapter();
        rv_music.setAdapter(mMusicInfoRAdapter);
        mMusicInfoRAdapter.setOnItemClickListener(new MusicInfoRAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position passed on is the one the adapter reports for the tapped row.
                mListener.onMusicClick(position);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside the dialog do not close it. The cancelable flag is left unchanged, so
        // this line alone does not change how the back key behaves.
        setCanceledOnTouchOutside(false);
        setContentView(mRootView);
        Window window = getWindow();
        if (null != window){
            // A transparent window background together with MATCH_PARENT size lets the layout's
            // own background fill the screen instead of the default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)) ;
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * 设置显示播放列表
     *
     * @param infoList
     */
    public void setMusicList(List<MusicInfo> infoList) {
        mMusicInfoRAdapter.setList(infoList);
    }

    /**
     * 设置当前播放
     *
     * @param number
     */
    public void setCurrentMusic(int number) {
        mMusicInfoRAdapter.setCurrent(number);
    }

    /**
     * 设置播放状态
     *
     * @param playing
     */
    public void setMusicState(boolean playing) {
        mMusicInfoRAdapter.setMusicState(playing);
    }

    /**
     * 获取播放音频
     *
     * @return
     */
    public MusicInfo getCurrentMusicInfo() {
        // The result comes from the adapter, so it follows the latest setMusicList and
        // setCurrentMusic calls.
        return mMusicInfoRAdapter.getCurrentMusicInfo();
    }

    /**
     * 设置监听器
     *
     * @param listener
     */
    public void setOnMusicListListener(OnMusicListListener listener) {
        // Replaces the default listener. Click handling calls the listener without a null check,
        // so a non-null value is needed.
        mListener = listener;
    }

    public interface OnMusicListListener {
        void onMusicClick(int position);

        void onMusicUpdate();
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.uiv_back://返回
                    dismiss();
                    break;
                case R.id.uiv_add_delete://添加
                    mListener.onMusicUpdate();
                    break;
            }
        }
    };
}
