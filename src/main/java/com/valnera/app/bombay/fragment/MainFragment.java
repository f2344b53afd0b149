/*
 * Shows a two-page screen, control and music, in a ViewPager2 that cannot be swiped, with a title
 * and two tab icons that switch pages when tapped. The root view and both child fragments are
 * built once and reused on later onCreateView calls. The public methods pass playback, playlist,
 * Bluetooth and received-data updates on to the child fragments. A Bluetooth disconnect also
 * powers off the music page. The help icon opens a popup menu, and the update-notice icon stays
 * hidden until setUpdateNotice is called.
 */
package com.valnera.app.bombay.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import com.valnera.app.bombay.MenuView;
import com.valnera.app.bombay.R;
import com.valnera.app.bombay.SpUtil;
import com.valnera.music.MusicInfo;
import com.valnera.widget.UIImageView;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends BaseFragment {
    private View mRootView;
    private ImageView iv_update_notice;
    private SpUtil mSpUtil;
    private TextView tv_title;
    private ViewPager2 vp_content;
    private MusicFragment mMusicFragment;
    private ControlFragment mControlFragment;
    private UIImageView uiv_help, uiv_control, uiv_music;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating and wiring happen only on the first call. Later calls return the same view
        // tree and the same child fragments, so the pages keep their state when this fragment's
        // view is recreated.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_main, container, false);
            //标题
            tv_title = mRootView.findViewById(R.id.tv_title);
            //帮助
            uiv_help = mRootView.findViewById(R.id.uiv_help);
            uiv_help.setOnClickListener(mOnClickListener);
            //升级提醒
            iv_update_notice = mRootView.findViewById(R.id.iv_update_notice);
            // INVISIBLE hides the icon but keeps its space in the layout, so showing it later does
            // not shift the views around it.
            iv_update_notice.setVisibility(View.INVISIBLE);
            //主页面
            vp_content = mRootView.findViewById(R.id.vp_content);
            // With two pages and an offscreen limit of 1, the page that is not shown stays created
            // next to the current one.
            vp_content.setOffscreenPageLimit(1);
            // Swiping is turned off, so the page changes only through setCurrentItem in the
            // tab-icon click listener.
            vp_content.setUserInputEnabled(false);
            // The order of this list fixes the page indices: 0 is control and 1 is music. Both
            // onPageSelected and mOnClickListener depend on these indices.
            List<BaseFragment> fragments = new ArrayList<>();
            mControlFragment = new ControlFragment();
            fragments.add(mControlFragment);
            mMusicFragment = new MusicFragment();
            fragments.add(mMusicFragment);
            // The child fragment manager and this fragment's lifecycle tie both pages to this
            // fragment rather than to the activity.
            FragmentAdapter adapter = new FragmentAdapter(this.getChildFragmentManager(), this.getLifecycle(), fragments);
            vp_content.setAdapter(adapter);
            vp_content.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    switch (position) {
                        case 0:
                            tv_title.setText(R.string.control);
                            // Drawable level 1 marks the selected tab and level 0 marks the other
                            // one. This only changes what is drawn if the icon drawables respond
                            // to levels.
                            uiv_control.getDrawable().setLevel(1);
                            uiv_music.getDrawable().setLevel(0);
                            break;
                        case 1:
                            tv_title.setText(R.string.music);
                            uiv_control.getDrawable().setLevel(0);
                            uiv_music.getDrawable().setLevel(1);
                            break;
                    }
                }
            });
            //控制
            uiv_control = mRootView.findViewById(R.id.uiv_control);
            // The control tab starts selected to match page 0, which is shown first.
            uiv_control.getDrawable().setLevel(1);
            uiv_control.setOnClickListener(mOnClickListener);
            //音乐
            uiv_music = mRootView.findViewById(R.id.uiv_music);
            uiv_music.setOnClickListener(mOnClickListener);
        }

        // On reuse, the root may still be attached to the container of an earlier view. It is
        // detached here so the framework can add it again without an IllegalStateException for a
        // child that already has a parent.
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 恢复播放状态
     */
    public void resumePlayer() {
        mMusicFragment.resumePlayer();
    }

    /**
     * 更新播放模式
     *
     * @param mode
     */
    public void updatePlayMode(int mode) {
        // The null check lets this be called before onCreateView has created the music page. In
        // that case the update is dropped, not queued.
        if (mMusicFragment != null) mMusicFragment.updatePlayMode(mode);
    }

    /**
     * 更改播放状态
     *
     * @param playing
     */
    public void changePlayState(boolean playing) {
        if (mMusicFragment != null) mMusicFragment.changePlayState(playing);
    }

    /**
     * 更新播放状态
     *
     * @param playing
     */
    public void updatePlayState(boolean playing) {
        if (mMusicFragment != null) mMusicFragment.updatePlayState(playing);
    }

    /**
     * 更新MusicInfo信息
     *
     * @param number
     * @param info
     */
    public void updateMusicInfo(int number, MusicInfo info) {
        if (mMusicFragment != null) mMusicFragment.updateMusicInfo(number, info);
    }

    /**
     * 更新播放列表
     *
     * @param infoList
     */
    public void updatePlayList(List<MusicInfo> infoList) {
        if (mMusicFragment != null) mMusicFragment.updatePlayList(infoList);
    }

    /**
     * 更新连接图片
     *
     * @param connected
     */
    public void updateBtState(boolean connected, String device) {
        if (mControlFragment != null) mControlFragment.updateBtState(connected, device);
        // A disconnect updates the control page and also powers off the music page. A connect only
        // updates the control page.
        if (!connected && mMusicFragment != null) mMusicFragment.powerOff();
    }

    /**
     * 设置更新提醒
     */
    public void setUpdateNotice() {
        // If this is called before the view exists, the notice is dropped and is not shown later.
        if (iv_update_notice != null) {
            iv_update_notice.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 接收数据
     *
     * @param value
     */
    @Override
    public void notice(byte[] value) {
        // The same raw bytes go to both pages, the control page first.
        mControlFragment.notice(value);
        mMusicFragment.notice(value);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.uiv_help://帮助
                    // Each tap creates a new menu anchored to the help icon.
                    MenuView popupMenu = new MenuView(getContext());
                    popupMenu.showRightDown(uiv_help);
                    break;
                case R.id.uiv_control://控制
                    vp_content.setCurrentItem(0);
                    break;
                case R.id.uiv_music://音乐
                    vp_content.setCurrentItem(1);
                    break;
            }
        }
    };
}
