// Stand-in for the CMSV6 video SDK's AudioPlay: plays PCM sound pulled from a reader through an AudioTrack.
package net.renvonia.common.play;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioPlay {
	public interface AudioReader {
		/** Copies up to size bytes of PCM into data; returns how many (0 when none yet). */
		int onReadWavData(byte[] data, int size);
	}

	private int mChannels = 1;
	private int mSampleRate = 8000;
	private int mBits = 16;
	private Thread mThread;

	public void setWavFormat(int wavFormat, int channels, int sampleRate, int bits) {
		mChannels = channels;
		mSampleRate = sampleRate;
		mBits = bits;
	}

	public synchronized void playSound(final AudioReader reader) {
		stopSound();
		int channelMask = mChannels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		int encoding = mBits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		int bufferSize = Math.max(AudioTrack.getMinBufferSize(mSampleRate, channelMask, encoding), 1024);
		final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, channelMask, encoding, bufferSize, AudioTrack.MODE_STREAM);
		final byte[] buffer = new byte[bufferSize];
		mThread = new Thread(() -> {
			track.play();
			try {
				while (!Thread.currentThread().isInterrupted()) {
					int n = reader.onReadWavData(buffer, buffer.length);
					if (n > 0) {
						track.write(buffer, 0, n);
					} else {
						Thread.sleep(20);
					}
				}
			} catch (InterruptedException e) {
				// stopSound
			} finally {
				track.stop();
				track.release();
			}
		}, "AudioPlay");
		mThread.start();
	}

	public synchronized void stopSound() {
		if (mThread != null) {
			mThread.interrupt();
			mThread = null;
		}
	}
}
