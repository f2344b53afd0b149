/*
 * Shows a popup menu whose entries open the update screen, the instructions screen, a background
 * colour dialog or the privacy text dialog. Each entry dismisses the popup after it launches its
 * screen or dialog. The version row also tells the update screen whether the update-notice icon is
 * currently visible. showRightDown places the popup just below the anchor view, with its right
 * edge lined up with the anchor's right edge.
 */
package com.valnera.app.bombay;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnera.app.bombay.activity.OperateActivity;
import com.valnera.app.bombay.fragment.ColorDialog;
import com.valnera.update.AskUpdateActivity;
import com.valnera.update.TextDialog;

public class MenuView extends PopupWindow
{
	private View mRootView;
	private Context mContext;

	/**
	 * Only its visibility is read here, in the version-row click, to choose the SHOW_UPDATE extra.
	 * Nothing in this class changes it.
	 */
	private final ImageView iv_update_notice;

	public MenuView(Context context)
	{
		this.mRootView = LayoutInflater.from(context).inflate(R.layout.layout_menu, null);
		this.mContext = context;
		setContentView(mRootView);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Focusable lets the popup take key events such as back. The transparent background keeps
		// its content's own look.
		setFocusable(true);

		RelativeLayout rl_version = mRootView.findViewById(R.id.rl_version);
		rl_version.setOnClickListener(mOnClickListener);

		TextView tv_version = mRootView.findViewById(R.id.tv_version);
		tv_version.setText(BuildConfig.VERSION_NAME);

		iv_update_notice = mRootView.findViewById(R.id.iv_update_notice);

		//说明
		TextView tv_instructions = mRootView.findViewById(R.id.tv_instructions);
		tv_instructions.setOnClickListener(mOnClickListener);

		TextView tv_background_color = mRootView.findViewById(R.id.tv_background_color);
		tv_background_color.setOnClickListener(mOnClickListener);
		// The entry still has a listener, but while it is GONE its branch in the click handler
		// cannot be reached by the user.
		tv_background_color.setVisibility(View.GONE);

		//隐私政策
		TextView tv_privacy_policy = mRootView.findViewById(R.id.tv_privacy_policy);
		tv_privacy_policy.setOnClickListener(mOnClickListener);
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			Intent intent;

			switch (view.getId()) {
				case R.id.rl_version:
					intent = new Intent(mContext, AskUpdateActivity.class);
					// Without this flag, startActivity fails when mContext is not an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The extra is true only when the notice icon is VISIBLE. INVISIBLE and GONE
					// both send false.
					if(iv_update_notice.getVisibility() == View.VISIBLE)
						intent.putExtra(AskUpdateActivity.SHOW_UPDATE, true);
					else
						intent.putExtra(AskUpdateActivity.SHOW_UPDATE, false);
					mContext.startActivity(intent);
					// Every branch dismisses after it starts its target, so the menu never stays
					// open behind the new screen or dialog.
					dismiss();
					break;

				//说明
				case R.id.tv_instructions:
					intent = new Intent(mContext, OperateActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
					dismiss();
					break;

				//背景颜色
				case R.id.tv_background_color:
					ColorDialog colorDialog = new ColorDialog(mContext);
					colorDialog.show();
					dismiss();
					break;

				//隐私政策
				case R.id.tv_privacy_policy:
					TextDialog textDialog = new TextDialog(mContext);
					textDialog.show();
					dismiss();
					break;
			}
		}
	};

	public void showRightDown(View anchor)
	{
		// A null anchor shows nothing, because the position is computed from the anchor.
		if (anchor != null)
		{
			this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

			// The content view is measured first, so its size is known before the first show.
			mRootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			int parentHeight = mRootView.getMeasuredHeight();
			int parentWidth = mRootView.getMeasuredWidth();

			int[] location = new int[2];
			anchor.getLocationOnScreen(location);

			// These are the anchor's measured sizes, so the anchor must already have been laid
			// out. If it has not, both are 0 and the popup sits at the anchor's top-left.
			int anchorWidth = anchor.getMeasuredWidth();
			int anchorHeight = anchor.getMeasuredHeight();

			// For example, an anchor at x=900 with width 100 and a popup width of 300 gives x =
			// 900 + 100 - 300 = 700. The popup's right edge then meets the anchor's right edge,
			// and y puts its top at the anchor's bottom.
			int x = location[0] + anchorWidth - parentWidth;
			int y = location[1] + anchorHeight;

			showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
		}
	}
}
