/*
 * Shows instruction images in a load-more list. Two images are shown at first, and each load-more
 * request appends one more: operate_3, then operate_4. After those two additions, further requests
 * do nothing.
 */
package com.valnera.app.bombay.activity;

import android.os.Bundle;
import android.view.View;

import com.valnera.app.bombay.R;
import com.valnera.app.bombay.adapter.OperateAdapter;
import com.valnera.crash.CrashBaseActivity;
import com.valnera.widget.LoadMoreListView;
import com.valnera.widget.UIImageView;

public class OperateActivity extends CrashBaseActivity
{
	private UIImageView uiv_back;
	private LoadMoreListView lm_operate;
	private OperateAdapter mOperateAdapter;
	/**
	 * Counts the images added by load-more, from 0 up to 2. It selects which drawable the next
	 * request appends.
	 */
	private int mCurrent = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_operate);

		//返回
		uiv_back = findViewById(R.id.uiv_back);
		uiv_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});

		lm_operate = findViewById(R.id.lm_operate);
		mOperateAdapter = new OperateAdapter();

		mOperateAdapter.addItem(getResources().getDrawable(R.drawable.operate_1));

		mOperateAdapter.addItem(getResources().getDrawable(R.drawable.operate_2));

		lm_operate.setAdapter(mOperateAdapter);
		lm_operate.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener()
		{
			@Override
			public void onLoadMore()
			{
				// Once two images have been added, setLoadCompleted is not called again.
				if(mCurrent < 2)
				{
					switch (mCurrent)
					{
						case 0:
							mOperateAdapter.addItem(getResources().getDrawable(R.drawable.operate_3));
							break;

						case 1:
							mOperateAdapter.addItem(getResources().getDrawable(R.drawable.operate_4));
							break;
					}

					//更新底部
					lm_operate.setLoadCompleted();
					// The counter is incremented after the add, so case 0 appends operate_3 and
					// case 1 appends operate_4.
					mCurrent ++;
				}
			}
		});
	}
}
