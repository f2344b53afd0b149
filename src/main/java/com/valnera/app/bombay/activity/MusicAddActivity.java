/*
 * Lets the user choose which songs are stored as MusicRecord rows. The list first shows twelve
 * fixed asset tracks, then adds device audio as the MusicInfo scan reports each song through a
 * Messenger to mHandler. An item is pre-selected when a matching record already exists. Asset
 * tracks are matched by display_name and scanned songs by url. Update replaces the whole table
 * with the selected items and returns RESULT_OK. Cancel returns RESULT_CANCELED and leaves the
 * table as it is.
 */
package com.valnera.app.bombay.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valnera.app.bombay.R;
import com.valnera.app.bombay.adapter.MusicAddRAdapter;
import com.valnera.app.bombay.database.MusicRecord;
import com.valnera.crash.CrashBaseActivity;
import com.valnera.music.MusicInfo;
import com.valnera.music.MusicUtil;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

public class MusicAddActivity extends CrashBaseActivity
{
	private RecyclerView rv_music;

	private TextView bt_update;
	private TextView bt_cancel;
	/**
	 * It is created in onCreate on the current looper, so scan results reach the adapter on the UI
	 * thread.
	 */
	private Handler mHandler;

	private MusicAddRAdapter mMusicAddRAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_add);

		rv_music = findViewById(R.id.rv_music);
		rv_music.setLayoutManager(new LinearLayoutManager(this));
		mMusicAddRAdapter = new MusicAddRAdapter();
		rv_music.setAdapter(mMusicAddRAdapter);

		//更新
		bt_update = findViewById(R.id.bt_update);
		bt_update.setOnClickListener(mOnClickListener);

		//取消
		bt_cancel = findViewById(R.id.bt_cancel);
		bt_cancel.setOnClickListener(mOnClickListener);

		// If any lookup below throws, setList is never reached and none of the asset tracks
		// appear. Scanned songs are still added later.
		try
		{
			List<MusicInfo> list = new ArrayList<>();

			MusicInfo item1 = new MusicInfo("MID01.mp3");
			item1.mPathType = MusicInfo.PATH_ASSETS;
			item1.mArtist = "";
			item1.mTitle = "";
			item1.mDuration = 27000;
			// A non-null result means this file was saved by an earlier Update, so its checkbox
			// starts ticked.
			MusicRecord musicRecord1 = LitePal.where("display_name=?", item1.mDisplayName).findFirst(MusicRecord.class);
			if(musicRecord1 != null)
				item1.mSelect = true;
			list.add(item1);

			MusicInfo item2 = new MusicInfo("MID02.mp3");
			item2.mPathType = MusicInfo.PATH_ASSETS;
			item2.mArtist = "";
			item2.mTitle = "";
			item2.mDuration = 31000;
			MusicRecord musicRecord2 = LitePal.where("display_name=?", item2.mDisplayName).findFirst(MusicRecord.class);
			if(musicRecord2 != null)
				item2.mSelect = true;
			list.add(item2);

			MusicInfo item3 = new MusicInfo("MID03.mp3");
			item3.mPathType = MusicInfo.PATH_ASSETS;
			item3.mArtist = "";
			item3.mTitle = "";
			item3.mDuration = 18000;
			MusicRecord musicRecord3 = LitePal.where("display_name=?", item3.mDisplayName).findFirst(MusicRecord.class);
			if(musicRecord3 != null)
				item3.mSelect = true;
			list.add(item3);

			MusicInfo item4 = new MusicInfo("MID04.mp3");
			item4.mPathType = MusicInfo.PATH_ASSETS;
			item4.mArtist = "";
			item4.mTitle = "";
			item4.mDuration = 21000;
			MusicRecord musicRecord4 = LitePal.where("display_name=?", item4.mDisplayName).findFirst(MusicRecord.class);
			if(musicRecord4 != null)
				item4.mSelect = true;
			list.add(item4);

			MusicInfo item5 = new MusicInfo("MID05.mp3");
			item5.mPathType = MusicInfo.PATH_ASSETS;
			item5.mArtist = "";
			item5.mTitle = "";
			item5.mDuration = 29000;
			MusicRecord musicRecord5 = LitePal.where("display_name=?", item5.mDisplayName).findFirst(MusicRecord.class);
			if(musicRecord5 != null)
				item5.mSelect = true;
			list.add(item5);

			MusicInfo item6 = new MusicInfo("MID06.mp3");
			item6.mPathType = MusicInfo.PATH_ASSETS;
			item6.mArtist = "";
			item6.mTitle = "";
			item6.mDuration = 30000;
			MusicRecord musicRecord6 = LitePal.where("display_name=?", item6.mDisplayName).findFirst(MusicRecord.class);
			if(musicRecord6 != null)
				item6.mSelect = true;
			list.add(item6);

			MusicInfo item7 = new MusicInfo("MID07.mp3");
			item7.mPathType = MusicInfo.PATH_ASSETS;
			item7.mArtist = "";
			item7.mTitle = "";
			item7.mDuration = 47000;
			MusicRecord musicRecord7 = LitePal.where("display_name=?", item7.mDisplayName).findFirst(MusicRecord.class);
			if(musicRecord7 != null)
				item7.mSelect = true;
			list.add(item7);

			MusicInfo item8 = new MusicInfo("MID08.mp3");
			item8.mPathType = MusicInfo.PATH_ASSETS;
			item8.mArtist = "";
			item8.mTitle = "";
			item8.mDuration = 29000;
			MusicRecord musicRecord8 = LitePal.where("display_name=?", item8.mDisplayName).findFirst(MusicRecord.class);
			if(musicRecord8 != null)
				item8.mSelect = true;
			list.add(item8);

			MusicInfo item9 = new MusicInfo("MID09.mp3");
			item9.mPathType = MusicInfo.PATH_ASSETS;
			item9.mArtist = "";
			item9.mTitle = "";
			item9.mDuration = 47000;
			MusicRecord musicRecord9 = LitePal.where("display_name=?", item9.mDisplayName).findFirst(MusicRecord.class);
			if(musicRecord9 != null)
				item9.mSelect = true;
			list.add(item9);

			MusicInfo item10 = new MusicInfo("MID10.mp3");
			item10.mPathType = MusicInfo.PATH_ASSETS;
			item10.mArtist = "";
			item10.mTitle = "";
			item10.mDuration = 53000;
			MusicRecord musicRecord10 = LitePal.where("display_name=?", item10.mDisplayName).findFirst(MusicRecord.class);
			if(musicRecord10 != null)
				item10.mSelect = true;
			list.add(item10);

			MusicInfo item11 = new MusicInfo("MID11.mp3");
			item11.mPathType = MusicInfo.PATH_ASSETS;
			item11.mArtist = "";
			item11.mTitle = "";
			item11.mDuration = 79000;
			MusicRecord musicRecord11 = LitePal.where("display_name=?", item11.mDisplayName).findFirst(MusicRecord.class);
			if(musicRecord11 != null)
				item11.mSelect = true;
			list.add(item11);

			MusicInfo item12 = new MusicInfo("MID12.mp3");
			item12.mPathType = MusicInfo.PATH_ASSETS;
			item12.mArtist = "";
			item12.mTitle = "";
			item12.mDuration = 31000;
			MusicRecord musicRecord12 = LitePal.where("display_name=?", item12.mDisplayName).findFirst(MusicRecord.class);
			if(musicRecord12 != null)
				item12.mSelect = true;
			list.add(item12);

			// The asset list is set before the scan starts, so scanned songs are appended after
			// all twelve assets.
			mMusicAddRAdapter.setList(list);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		mHandler = new Handler(Looper.myLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					// Only MESSAGE_AUDIO_LIST_CHANGED carries a scanned song; other messages are ignored.
					if(msg.what == MusicUtil.MESSAGE_AUDIO_LIST_CHANGED)
					{
						// A non-MusicInfo or null obj throws here. The catch below then drops that
						// one message.
						MusicInfo musicInfo = (MusicInfo) msg.obj;

						// Scanned songs are matched by url, not display_name, so two files with
						// the same name are told apart.
						MusicRecord musicRecord = LitePal.where("url=?", musicInfo.mUrl).findFirst(MusicRecord.class);
						if(musicRecord != null)
							musicInfo.mSelect = true;

						mMusicAddRAdapter.addItem(musicInfo);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		// The scan starts only after mHandler exists and the adapter holds the asset list, so no
		// early message can be lost.
		MusicInfo.getExternalMusic(getContentResolver(), new Messenger(mHandler));
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			switch (view.getId())
			{
				//取消
				case R.id.bt_cancel:
					setResult(RESULT_CANCELED);
					finish();
					break;

				//更新
				case R.id.bt_update:
					// Every old row is deleted first. If nothing is selected, the table ends up
					// empty.
					LitePal.deleteAll(MusicRecord.class);

					List<MusicInfo> list = mMusicAddRAdapter.getList();
					for(MusicInfo item : list)
					{
						// Unselected items are skipped. Together with the deleteAll above, this
						// makes the saved rows match exactly the ticked items.
						if(item.mSelect)
						{
							MusicRecord musicRecord = new MusicRecord();
							musicRecord.path_type = item.mPathType;
							musicRecord.url = item.mUrl;
							musicRecord.title = item.mTitle;
							musicRecord.album = item.mAlbum;
							musicRecord.artist = item.mArtist;
							musicRecord.duration = item.mDuration;
							musicRecord.size = item.mSize;
							musicRecord.display_name = item.mDisplayName;
							musicRecord.save();
						}
					}

					// RESULT_OK tells the caller the table was rewritten. Cancel returns
					// RESULT_CANCELED.
					setResult(RESULT_OK);
					finish();
					break;

			}
		}
	};
}
