// Stand-in for the CMSV6 video SDK's Playback: plays an archive file of the DVR; the stand-in DVR has no content, so each playback ends at once.
package net.renvonia.common.play;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renvonia.gviewer.NetClient;

public class Playback {
	public interface PlaybackListener {
		void onBeginPlay();

		void onUpdatePlay(int fileTime, int playTime);

		void onEndPlay();

		void onClick(VideoView videoView, int channel);

		void onDbClick(VideoView videoView, int channel);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private VideoView mVideoView;
	private PlaybackListener mListener;
	private String mDevIdno;
	private String mLanServer;
	private boolean mPlaying;

	public Playback(Context context) {
	}

	public void setVideoView(VideoView view) {
		mVideoView = view;
	}

	public void setPlayerListener(PlaybackListener listener) {
		mListener = listener;
	}

	public void setPlayerDevIdno(String devIdno) {
		mDevIdno = devIdno;
	}

	/** Reach the device directly at this address instead of through the directory server. */
	public void setLanInfo(String server, int port) {
		mLanServer = server;
	}

	/**
	 * Opens the file found by a search. The device sends no frame of it, so the playback ends
	 * without beginning: the listener's onEndPlay is posted to the main thread.
	 */
	public boolean StartVod(byte[] fileInfo, int length, int channel) {
		if (!(NetClient.isReady() || mLanServer != null) || mDevIdno == null || fileInfo == null || length <= 0) return false;
		mPlaying = true;
		if (mVideoView != null) {
			mVideoView.setImageDrawable(null);
		}
		mHandler.post(() -> {
			if (mPlaying) {
				mPlaying = false;
				if (mListener != null) mListener.onEndPlay();
			}
		});
		return true;
	}

	public boolean StopVod() {
		boolean was = mPlaying;
		mPlaying = false;
		return was;
	}
}
