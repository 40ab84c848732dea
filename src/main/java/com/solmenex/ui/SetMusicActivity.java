/*
 * Loads the server's music list and lets the user mark at most one music and preview any of them
 * by streaming. The choice is then stored in the upload info and BuildElveViaActivity starts.
 * mSelected, mPlaying and mPrepared are the state the rows are drawn from, so each change to them
 * is followed by notifyDataSetChanged. Only one MediaPlayer exists at a time: stopMusic releases
 * it before a new preview, before building and when the screen pauses. A RESULT_OK from the build
 * is passed back and closes this screen too.
 */
package com.solmenex.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvevia.net.HttpGetAsyncTask;
import com.solmenex.R;
import com.solmenex.SolmeNex;
import com.solmenex.bean.Music;
import com.solmenex.utils.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择背景音乐: the server's music with a check mark and a listen button. None is allowed; the
 * choice goes into the upload info and the build starts.
 */
public class SetMusicActivity extends BaseActivity {
	/**
	 * mSelected and mPlaying index into this list, which is refilled in place on each successful
	 * load.
	 */
	private ArrayList<Music> mMusics = new ArrayList<Music>();
	private MusicAdapter mAdapter;
	private TextView mBackgroundText;
	private LinearLayout mSelectMusicLayout;
	/**
	 * Index of the chosen music, -1 for none.
	 */
	private int mSelected = -1;
	/**
	 * Index of the music being listened to, -1 for none; mPrepared tells whether it plays yet.
	 */
	private int mPlaying = -1;
	private boolean mPrepared;
	private MediaPlayer mMediaPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.solmenex_setmusic);

		Button goback = (Button) findViewById(R.id.goback);
		goback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView title = (TextView) findViewById(R.id.top_title);
		title.setText(R.string.solmenex_select_music);

		mBackgroundText = (TextView) findViewById(R.id.background_text);
		mSelectMusicLayout = (LinearLayout) findViewById(R.id.select_music_layout);
		ListView listView = (ListView) findViewById(R.id.music_list);
		mAdapter = new MusicAdapter();
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A second tap on the chosen music takes the choice back.
				mSelected = mSelected == position ? -1 : position;
				mAdapter.notifyDataSetChanged();
			}
		});

		RelativeLayout setMusicLayout = (RelativeLayout) findViewById(R.id.set_music_layout);
		setMusicLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing chosen, a dialog asks first: its positive button only closes it so
				// the user can pick, and its negative button builds without music.
				if (mSelected == -1) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SetMusicActivity.this);
					builder.setMessage(R.string.solmenex_dialog_no_music_tips);
					builder.setPositiveButton(R.string.solmenex_to_select_music, null);
					builder.setNegativeButton(R.string.solmenex_not_select, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							build(null);
						}
					});
					builder.show();
				} else {
					build(mMusics.get(mSelected));
				}
			}
		});

		loadMusic();
	}

	private void loadMusic() {
		// The loading text replaces the list until the reply arrives; the task's onPostExecute
		// then hides the text and shows the list or an error dialog.
		mBackgroundText.setText(R.string.solmenex_music_loading);
		mBackgroundText.setVisibility(View.VISIBLE);
		mSelectMusicLayout.setVisibility(View.GONE);
		new GetMusicTask(Constants.HOST + "music").execute(new HashMap<String, String>());
	}

	private void build(Music music) {
		// Any preview is stopped first so that it does not keep playing over the build screen.
		stopMusic();
		SolmeNex.getInstance().getUploadInfo().setMusic(music);
		Intent intent = new Intent(this, BuildElveViaActivity.class);
		startActivityForResult(intent, Constants.REQUEST_CODE_BUILDVALBUM);
	}

	private void listen(int position) {
		// Read before stopMusic, which resets mPlaying to -1. Tapping the playing row only stops
		// it; tapping another row stops the current preview and starts that one.
		boolean same = position == mPlaying;
		stopMusic();
		if (!same) {
			mPlaying = position;
			// mPrepared stays false until onPrepared, so the row shows a spinner in place of the
			// button while the stream buffers.
			mPrepared = false;
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mPrepared = true;
					mp.start();
					mAdapter.notifyDataSetChanged();
				}
			});
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopMusic();
				}
			});
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning true marks the error as handled, so MediaPlayer does not also call
					// the completion listener.
					stopMusic();
					return true;
				}
			});
			try {
				// The audio address is the host plus the music's path; prepareAsync returns at
				// once, and onPrepared starts the playback.
				mMediaPlayer.setDataSource(Constants.HOST + mMusics.get(position).getPath());
				mMediaPlayer.prepareAsync();
			} catch (IOException e) {
				e.printStackTrace();
				// A data source that cannot be set leaves the screen with no player, as if
				// stopped.
				stopMusic();
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	private void stopMusic() {
		if (mMediaPlayer != null) {
			// The player is released whatever state it is in, so a stop during preparation is
			// covered too.
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mPlaying = -1;
		mPrepared = false;
		// stopMusic redraws the list itself, so callers that only stop need no extra refresh.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen, including for the build screen, stops any preview.
		stopMusic();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The album was built: the result goes up and the whole chain closes.
		if (resultCode == RESULT_OK) {
			setResult(resultCode, data);
			finish();
		}
	}

	private class GetMusicTask extends HttpGetAsyncTask {

		public GetMusicTask(String url) {
			super(url);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// A reply that arrives while the screen is closing changes nothing and shows no
			// dialog.
			if (isFinishing()) {
				return;
			}
			// The load counts as failed when there is no reply, when its success flag is not true,
			// or when it has no data array.
			JSONArray data = result == null || !result.optBoolean(Constants.SUCCESS, false) ? null : result
					.optJSONArray("data");
			if (data == null) {
				mBackgroundText.setVisibility(View.GONE);
				AlertDialog.Builder builder = new AlertDialog.Builder(SetMusicActivity.this);
				builder.setMessage(R.string.solmenex_dialog_load_music_error);
				builder.setPositiveButton(R.string.solmenex_retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadMusic();
					}
				});
				// Without the list the album is made without music.
				builder.setNegativeButton(R.string.solmenex_cancel, null);
				builder.show();
				return;
			}
			mMusics.clear();
			for (int i = 0; i < data.length(); i++) {
				JSONObject object = data.optJSONObject(i);
				// Entries that are not objects are skipped, so row indexes follow mMusics and not
				// the raw array.
				if (object != null) {
					mMusics.add(Music.getMusicFromJsonObject(object));
				}
			}
			// Cleared because the old index would point into the new list.
			mSelected = -1;
			mBackgroundText.setVisibility(View.GONE);
			mSelectMusicLayout.setVisibility(View.VISIBLE);
			mAdapter.notifyDataSetChanged();
		}
	}

	private class MusicAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mMusics.size();
		}

		@Override
		public Object getItem(int position) {
			return mMusics.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(SetMusicActivity.this).inflate(
						R.layout.solmenex_select_music_list_item, null);
				holder.checkbox = (ImageView) convertView.findViewById(R.id.music_checkbox);
				holder.listen = (ImageView) convertView.findViewById(R.id.music_listen);
				holder.loading = (ProgressBar) convertView.findViewById(R.id.music_loading);
				holder.name = (TextView) convertView.findViewById(R.id.music_name);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.name.setText(mMusics.get(position).getName());
			holder.checkbox.setVisibility(position == mSelected ? View.VISIBLE : View.INVISIBLE);
			boolean playing = position == mPlaying;
			// While a preview prepares, its row shows the spinner in place of the button. Once the
			// preview is prepared, that row shows the pause icon and the other rows show the play
			// icon.
			holder.loading.setVisibility(playing && !mPrepared ? View.VISIBLE : View.GONE);
			holder.listen.setVisibility(playing && !mPrepared ? View.GONE : View.VISIBLE);
			holder.listen.setImageResource(playing ? R.drawable.solmenex_music_pause_green
					: R.drawable.solmenex_music_play);
			holder.listen.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listen(position);
				}
			});
			return convertView;
		}

		class Holder {
			ImageView checkbox;
			ImageView listen;
			ProgressBar loading;
			TextView name;
		}
	}
}
