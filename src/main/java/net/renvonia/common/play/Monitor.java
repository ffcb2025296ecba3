/*
 * Wraps a native monitor session from NetClient and feeds its WAV audio to an AudioPlay instance.
 * startMonitor opens and starts the session, launches a watchdog thread and begins playback.
 * stopMonitor stops the sound and the thread, then stops and closes the session and resets the
 * handle to zero. The two audio flags are guarded by mLockAudioPlay, which callers and the
 * watchdog thread share. Stop notifications reach the listener through mHandler, on the Looper of
 * the thread that created this object.
 */
package net.renvonia.common.play;

import android.os.Handler;
import android.os.Message;

import com.renvonia.gviewer.NetClient;

public class Monitor implements AudioPlay.AudioReader {

	private MonitorListener mMonitorListener = null;
	public static final int MSG_Monitor_STOP = 1;
	/**
	 * Zero means no open session, and isMonitor, playSound and stopMonitor test for it.
	 */
	private long mMonitorHandle = 0;//监听对象
	private AudioPlayThread mPlayThread = null;
	private Object mLockAudioPlay = new Object();
	private AudioPlay mAudioPlay = new AudioPlay();
	/**
	 * mIsAudioPlay records that playback was requested, while this flag records that AudioPlay was
	 * actually started; the watchdog retries when the first is true and this one false.
	 */
	private boolean mIsAudioSounding = false;//是否正在播放声音
	private boolean mIsAudioPlay = false;//是否打开了播放

	private Handler mHandler = new Handler() {
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case MSG_Monitor_STOP:
				if (mMonitorListener != null) {
					mMonitorListener.onStop();
				}
				break;
			}
		}
	};

	public void sendStopMonitorMsg() {
		Message msg = Message.obtain();
		msg.what = MSG_Monitor_STOP;
		mHandler.sendMessage(msg); 
	}

	public boolean startMonitor(final String strDeviceId, final int nChannel) {
		if (mMonitorHandle == 0) {
			mMonitorHandle = NetClient.MTOpenMonitor(strDeviceId, nChannel, 0);
			NetClient.MTStartMonitor(mMonitorHandle);
			// Returns true only for a fresh nonzero handle, so calling it while a session is
			// already open returns false.
			if (mMonitorHandle != 0) {
				startAudioPlayThread();
				playSound();
				return true;
			}
		}
		return false;
	}

	public boolean stopMonitor() {
		if (mMonitorHandle != 0) {
			stopSound();
			NetClient.MTStopMonitor(mMonitorHandle);
			NetClient.MTCloseMonitor(mMonitorHandle);
			mMonitorHandle = 0;
			return true;
		}
		return false;
	}

	protected boolean getWavFormat() {
		int[] format = new int[4];
		// A return of zero counts as success; format then holds format, channels, sample and bit
		// values in that order.
		if (NetClient.MTGetWavFormat(mMonitorHandle, format) == 0) {
			int nWavFormat = format[0];
			int nChannels = format[1];
			int nSample = format[2];
			int nBit = format[3];
			mAudioPlay.setWavFormat(nWavFormat, nChannels, nSample, nBit);
			return true;
		}
		return false;
	}

	public void playSound() {
		if (mMonitorHandle != 0) {
			synchronized (mLockAudioPlay) {
				mIsAudioPlay = true;
				mIsAudioSounding = false;
				initSound();
			}
		}
	}

	public void stopSound() {
		synchronized (mLockAudioPlay) {
			if (mAudioPlay != null) {
				stopAudioPlayThread();
				mAudioPlay.stopSound();
				mIsAudioPlay = false;
				mIsAudioSounding = false;
			}
		}
	}

	public void initSound() {
		// Playback starts only once the native format can be read, otherwise the watchdog thread
		// calls this again a second later.
		if (getWavFormat()) {
			mIsAudioSounding = true;
			mAudioPlay.playSound(this);
		}
	}

	@Override
	public int onReadWavData(final byte[] data, final int nBufSize) {
		return NetClient.MTGetWavData(mMonitorHandle, data, nBufSize);
	}

	/**
	 * 音频播放线程
	 */
	private class AudioPlayThread extends Thread {
		private boolean isExit = false;

		@Override
		public void run() {
			// Once a second, under the shared lock, retries initSound while playback is requested
			// but not yet sounding.
			while (!isExit) {
				try {
					Thread.sleep(1000);
					synchronized (mLockAudioPlay) {
						if (mIsAudioPlay && !mIsAudioSounding) {
							initSound();// 本来应播放但是播放中断而当前声音未播，重新初始化声音
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (mIsAudioSounding && isExit) {
					break;
				}
			}
			isExit = true;
		}

		public void setExit(final boolean bExit) {
			isExit = bExit;
		}
	}

	private void startAudioPlayThread() {
		if (mPlayThread == null) {
			mPlayThread = new AudioPlayThread();
			mPlayThread.start();
		}
	}

	private void stopAudioPlayThread() {
		if (mPlayThread != null) {
			mPlayThread.setExit(true);
			// Clearing the field first lets a later startAudioPlayThread create a new thread, and
			// the interrupt wakes the sleep so isExit is seen at once.
			AudioPlayThread thread_tmp = mPlayThread;
			mPlayThread = null;
			thread_tmp.interrupt();
		}
	}

	public boolean isMonitor() {
		return mMonitorHandle != 0;
	}

	public void setMonitorListener(final MonitorListener listener) {
		mMonitorListener = listener;
	}

	public interface MonitorListener {
		public void onStop();
	}
}
