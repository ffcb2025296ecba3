// Stand-in for the CMSV6 video SDK's RealPlay: live video of one camera; the stand-in DVR sends no frames.
package net.renvonia.common.play;

import android.content.Context;

import com.renvonia.gviewer.NetClient;

public class RealPlay {
	private VideoView mVideoView;
	private String mDevIdno;
	private int mChannel;
	private boolean mPlaying;
	private boolean mRecording;

	public RealPlay(Context context) {
	}

	public void setVideoView(VideoView view) {
		mVideoView = view;
	}

	public void setViewInfo(String devIdno, String devName, int channel, String channelName, int streamType) {
		mDevIdno = devIdno;
		mChannel = channel;
	}

	/** Starts the stream (and a recording of it) when the client is ready and a device is set; no frame ever arrives. */
	public boolean StartAV(boolean record, boolean sound) {
		if (mPlaying) return true;
		if (!NetClient.isReady() || mDevIdno == null || mChannel < 0) return false;
		mPlaying = true;
		mRecording = record;
		if (mVideoView != null) {
			mVideoView.setImageDrawable(null);
		}
		return true;
	}

	public boolean StopAV() {
		boolean was = mPlaying;
		mPlaying = false;
		return was;
	}

	public boolean stopRecord() {
		boolean was = mRecording;
		mRecording = false;
		return was;
	}
}
