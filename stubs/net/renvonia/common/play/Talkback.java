// Stand-in for the CMSV6 video SDK's Talkback: speaking to the cabin through a DVR; the stand-in DVR has no speaker, so nothing is sent.
package net.renvonia.common.play;

import com.renvonia.gviewer.NetClient;

public class Talkback {
	private boolean mTalking;

	/** Opens the channel when the client is ready. */
	public boolean startTalkback(String devIdno, int channel) {
		if (mTalking) return true;
		if (!NetClient.isReady() || devIdno == null || devIdno.isEmpty()) return false;
		mTalking = true;
		return true;
	}

	public boolean stopTalkback() {
		boolean was = mTalking;
		mTalking = false;
		return was;
	}
}
