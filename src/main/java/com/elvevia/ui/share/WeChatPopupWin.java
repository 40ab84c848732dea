/*
 * Popup listing two share targets and a cancel entry, built the first time it is shown and reused
 * after that. Picking a share target starts an activity for a custom share action with the message
 * and a target index. It also logs an analytics event, records the share on a background thread
 * and closes the popup. Cancel sets RESULT_OK on the hosting activity and closes without recording
 * anything. The item-click and dismiss listeners are read only when the window is first built, so
 * their setters must be called before the first show.
 */
package com.elvevia.ui.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.elvevia.R;
import com.elvevia.record.ISendRecord;
import com.elvevia.record.SendRecord;

public class WeChatPopupWin {
	// 上下文
	private Context mContext;
	// 弹出窗口
	private PopupWindow mPopWindow;
	// 窗口主体
	private ListView mListView;
	// 消失回调侦听
	private PopupWindow.OnDismissListener mOnDismissListener;
	// 列表项的文字
	public int[] POPUP_ITEM_TEXTS = { R.string.popwin_share_wechat_dialog_wechat,
		R.string.popwin_share_wechat_dialog_pengyouquan, R.string.popwin_share_cancel };
	// 列表项的点击侦听
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick( AdapterView<?> parent, View view, final int position, long id )
		{

			// One intent serves both targets, and the "which" extra carries 0 or 1;
			// FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
			// Activity.
			Intent intent = new Intent( "com.ixdavex.plugin.SHARE_WECHAT" );
			intent.putExtra( "msg", mShareMessage );
			intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			switch ( position )
			{
			case 0:
				intent.putExtra( "which", 0 );
				MobclickAgent.onEvent( mContext, "elvevia_tap_weixisession" );
				mContext.startActivity( intent );
				break;
			case 1:
				intent.putExtra( "which", 1 );
				MobclickAgent.onEvent( mContext, "elvevia_tap_weixitimeline" );
				mContext.startActivity( intent );
				break;
			// Cancel casts mContext to Activity, so this path needs the popup to have been created
			// with an Activity.
			case 2:
				((Activity)mContext).setResult( Activity.RESULT_OK );
				// Cancel shares nothing, so it records nothing.
				hide();
				return;
			}

			// Runs off the UI thread for either WeChat option, recorded under its own channel.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// position is final so the runnable can use it: 0 maps to channel weixin and 1
					// to weixintimeline.
					ISendRecord record = new SendRecord();
					record.sendRecord( mContext, SendRecord.type.share.getLocalString(),
							( position == 0 ? SendRecord.channel.weixin : SendRecord.channel.weixintimeline ).getLocalString() );
				}
			}).start();
			
			hide();
		}
	};

	private String mShareMessage;

	/**
	 * 功能：调用者可以传递上下文和分享文字
	 * @param c
	 * @param message
	 */
	public WeChatPopupWin( Context c, String message )
	{
		mContext = c;
		mShareMessage = message;
	}

	// 真正的实现点
	private void popupWindowSetting()
	{
		// Everything is built only on the first call; later calls reuse the same window, list and
		// listeners.
		if ( mPopWindow == null )
		{
			// 装载list视图
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View view = inflater.inflate( R.layout.share_wechat_popupwin, null );
			mListView = (ListView)view.findViewById( R.id.wechat_list );
			mListView.setAdapter( new PopUpItemAdapter() );
			mListView.setOnKeyListener( new View.OnKeyListener() {
				@Override
				public boolean onKey( View v, int keyCode, KeyEvent event )
				{
					// Back and menu key presses on the list close the popup and are consumed.
					if ( event.getAction() == KeyEvent.ACTION_DOWN )
					{
						if ( keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK )
						{
							hide();
							return true;
						}
					}
					return false;
				}
			} );
			mListView.setOnItemClickListener( mItemClickListener );
			// Passing true makes the window focusable, so the list receives the key presses
			// handled above.
			mPopWindow = new PopupWindow( mListView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true );
			// 设置背景
			mPopWindow.setBackgroundDrawable( new BitmapDrawable() );
			mPopWindow.setOutsideTouchable( false );
			// 设置动画
			mPopWindow.setAnimationStyle( R.style.popwin_updown_anim );
			// 设置侦听（如果外部需要监听的话）
			if ( mOnDismissListener != null )
			{
				mPopWindow.setOnDismissListener( mOnDismissListener );
			}
		}
	}

	/**
	 * 功能：显示在下方边
	 * @param root
	 */
	public void showAtBottom( View root )
	{
		popupWindowSetting();
		// Anchors to the bottom of root's window with no offset.
		mPopWindow.showAtLocation( root, Gravity.BOTTOM, 0, 0 );
	}

	/**
	 * 功能：显示在右边
	 * @param root
	 */
	public void showAtRight( View root )
	{
		popupWindowSetting();
		mPopWindow.showAtLocation( root, Gravity.RIGHT, 0, 0 );
	}

	/**
	 * 功能：设置列表项点击侦听
	 * @param itemClickListener
	 */
	public void setOnItemClickListener( AdapterView.OnItemClickListener itemClickListener )
	{
		mItemClickListener = itemClickListener;
	}

	/**
	 * 功能：设置消失侦听
	 * @param onDismissListener
	 */
	public void setOnDismissListener( PopupWindow.OnDismissListener onDismissListener )
	{
		mOnDismissListener = onDismissListener;
	}

	/**
	 * 功能：关闭弹出窗口
	 */
	public void hidePopupWindow()
	{
		// Does nothing if the window was never built or is not showing.
		if ( mPopWindow != null && mPopWindow.isShowing() )
		{
			hide();
		}
	}

	/**
	 * 功能：关闭窗口
	 */
	private void hide()
	{
		// Assumes the window exists; its callers run only after popupWindowSetting has built it or
		// after hidePopupWindow's check.
		mPopWindow.dismiss();
	}

	/**
	 * 功能：是否正在显示
	 * @return
	 */
	public boolean isShowing()
	{
		return mPopWindow != null && mPopWindow.isShowing();
	}

	/**
	 * 功能：Item项的弹出窗口视图
	 */
	private class PopUpItemAdapter extends BaseAdapter {

		@Override
		public int getCount()
		{
			return POPUP_ITEM_TEXTS.length;
		}

		@Override
		public Object getItem( int position )
		{
			return POPUP_ITEM_TEXTS[position];
		}

		@Override
		public long getItemId( int position )
		{
			return position;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			// A new TextView is made for each row and convertView is ignored; setText takes the
			// resource id, so the string is looked up each time.
			TextView t = new TextView( mContext );
			t.setText( POPUP_ITEM_TEXTS[position] );
			t.setTextSize( 18 );
			t.setGravity( Gravity.CENTER );
			t.setPadding( 0, 30, 0, 30 );
			return t;
		}
	}
}
