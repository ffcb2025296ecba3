/*
 * Runs a playback download through a native NetClient handle and reports its progress to a
 * listener. StartPBDownLoad reads the IDs, time range, paths and optional LAN server set earlier,
 * so those setters must be called first. It then opens the handle, starts the download and the
 * playback, and launches a polling thread. Every 2 seconds, or 3 when paused, the thread reads the
 * finished state and the downloaded time. StopPBDownLoad reads back the saved file path, closes
 * the handle and ends the thread. lockHandle guards the handle shared by both threads.
 */
package net.renvonia.common.play;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.renvonia.gviewer.NetClient;

import java.util.Arrays;

public class PBDownLoad extends UpdateThread
{	
	private int m_dwPlayRate = 0;
	//阻塞时间
	private long m_dwInvalidateTime = 0;  
	//更新时间
	private long m_dwUpdateTime = 0;
	
	private UpdateDLProcessThread mUpdateDLProcess = null;
	
	private Context mContext = null;

	private String mDevIdno = null;
	private String mVelIdno = null;
	private String mTime;
	private int mFileType;
	private String DOWBLOAD_DIRECTORY = "gStorage/pbdownload/";
	private String mCacheDownLoadPath = "";
	private String mFileDownLoadPath = "";
	
	private boolean isLoading = false;
	private boolean isBeginDownLoad = false;
	private String mFillFullPath = "";
	
	/**
	 * Both threads take this lock around every use of mPlayHandle, so the poller never calls
	 * NetClient with a handle that StopPBDownLoad is closing.
	 */
	private Object lockHandle = new Object();
	private long mPlayHandle = 0;
	
	private int mPBDownLoadTime = 0;
	private int mBegMinSecond = 0;
	private int mEndMinSecond = 0;
	private PBDownLoadListener mDownLoadListener = null;
	
	private String mLanIp = null;
	private Integer mLanPort = null;

	public PBDownLoad(Context c)
	{
		mContext = c;
		// These defaults can be replaced by setPBDownLoadPathEx; only mFileDownLoadPath reaches
		// the native download call.
		mCacheDownLoadPath = mContext.getExternalFilesDir("Cache") + "/pbdownload/";
		mFileDownLoadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/gStorage/pbdownload";
	}
		
	public void setPBDownLoadDevIdno(String mDevIdno)
	{
		// An ID longer than 32 characters is replaced by a fixed string before it is stored.
		if(mDevIdno.length() > 32)
			mDevIdno = "123456789";
		this.mDevIdno = mDevIdno;
	}
	
	public void setPBDownLoadPath(String mVelIdno, String mCloudUrl, String mTime, int mFileType)
	{
		if(mVelIdno.length() > 32)
			mVelIdno = "123456789";
		mCloudUrl.isEmpty();
		this.mVelIdno = mVelIdno;
		this.mTime = mTime;
		this.mFileType = mFileType;
	}
	
	public boolean StartPBDownLoad(byte [] nRePlayBack, int offset, int nSize)
	{
		boolean ret = false;
		// Stopping first closes any open handle and ends its poller, so only one session runs at a
		// time.
		StopPBDownLoad();
		
		m_dwUpdateTime = System.currentTimeMillis();
		synchronized(lockHandle)
		{
			String cacheDir = mContext.getExternalCacheDir().getPath() + "/";
			Log.d("cmsv7", "StartPBDownLoad tmpPath: " + cacheDir);	
			mPlayHandle = NetClient.PBOpenPlayBackEx(cacheDir);	//打开回放，返回播放句柄
			if(mLanIp != null)
			{
				NetClient.PBSetRealServer(mPlayHandle, mLanIp, mLanPort, "");
			}
			NetClient.PBStartDownloadEx(mPlayHandle, mFileDownLoadPath, mVelIdno, mTime, nSize, mFileType);
			NetClient.PBStartPlaybackEx(mPlayHandle, nRePlayBack, offset, nSize, mBegMinSecond, mEndMinSecond, 0, mDevIdno);
			// The start counts as successful when the returned handle is non-zero.
			if(mPlayHandle != 0)
			{
				isLoading = true;
				isBeginDownLoad = false;
				ret = true;
			}
		}
		
		// The thread is started outside the lock because its loop takes lockHandle itself.
		if(ret == true)
			startDownLoadThread();
		
		return ret;
	}
	
	public boolean StopPBDownLoad()
	{
		boolean ret = false;

		synchronized(lockHandle)
		{
			if(mPlayHandle != 0)
			{				
				byte [] fillFullPath = new byte[256];//文件的文件路径长度
				Arrays.fill(fillFullPath, (byte) 0);
				// The native call writes a zero-terminated path into the 256-byte buffer. When it
				// returns 0, the bytes before the first zero become the path; a 40-character path
				// gives index 40. On any other result, the previous path is kept.
				if(NetClient.PBEndDownloadWithFilePath(mPlayHandle, fillFullPath, 256) == 0)
				{
					int index = 0;
					while (index < 256 && fillFullPath[index] != 0) index++;
					byte [] filepath = new byte[index];
					System.arraycopy(fillFullPath, 0, filepath, 0, index);
					mFillFullPath = new String(filepath);
				}
				NetClient.PBStopPlayback(mPlayHandle);
				NetClient.PBClosePlayback(mPlayHandle);
				mPlayHandle = 0;
				isLoading = false;
				ret = true;
				m_dwPlayRate = 0;
				// This runs while the lock is held, so the exit flag is set before the poller can
				// take the lock again. Its checks inside the lock then break out before handle 0
				// is used.
				this.stopDownLoadThread();
			}
		}
		return ret;
	}
	
	private void startDownLoadThread()
	{
		if(mUpdateDLProcess == null)
		{
			mUpdateDLProcess = new UpdateDLProcessThread();
			mUpdateDLProcess.start();
		}
	}
	
	private void stopDownLoadThread()
	{
		UpdateDLProcessThread process = mUpdateDLProcess;
		if(process != null)
		{
			process.setExit(true);
			mUpdateDLProcess = null;
			// The interrupt wakes the thread from its sleep so it can see the exit flag at once.
			process.interrupt();
		}
	}
	
	private void pauseDownLoad(boolean isPause)
	{
		if(mUpdateDLProcess != null)
		{
			mUpdateDLProcess.setPause(isPause);
		}
	}
	
	private class UpdateDLProcessThread extends Thread
	{
		//退出线程
		private boolean isExit = false;
		private boolean isPause = false;
		private int nNum = 0;
		public void run()
		{
			while(!isExit)
			{
				boolean isEnd;
				synchronized(lockHandle)
				{
					if(isExit)
						break;
					// The finished state is read before sleeping, and it is reported after the
					// sleep.
					isEnd = ((NetClient.PBIsDownFinished(mPlayHandle)
						== 0) ? true:false);
				}
				try
				{
					if(!isPause)
					{
						if(!isBeginDownLoad)
						{
							isBeginDownLoad = true;
							mDownLoadListener.onBeginPlay();
						}
						synchronized(lockHandle)
						{
							if(isExit)
								break;
							mPBDownLoadTime = NetClient.PBGetDownTime(mPlayHandle);
						}
						// Each poll that returns a downloaded time of 0 raises the count and
						// reports it. At the 30th such poll, about 60 seconds at 2 seconds per
						// poll, onEndPlay(-1) is sent once while the count keeps rising.
						if(mPBDownLoadTime == 0)
						{
							nNum++;
							mDownLoadListener.onUpdatePlay(nNum);
							if(nNum == 30)
							{
								mDownLoadListener.onEndPlay(-1);
							}
						} else {
							mDownLoadListener.onUpdatePlay(mPBDownLoadTime);
						}
						Thread.sleep(2000);
					}else{
						Thread.sleep(3000);
					}
				}catch (InterruptedException e) {
					e.printStackTrace();
				}
				// onEndPlay(0) repeats on every pass while the download stays finished, until the
				// thread is told to exit.
				if(isEnd == true)
				{
					mDownLoadListener.onEndPlay(0);
				}
			}
			isExit = true;
			nNum = 0;
		}
		
		public void setExit(boolean isExit)
		{
			this.isExit = isExit;
		}
		
		public void setPause(boolean isPause)
		{
			this.isPause = isPause;
		}
	}
	
	/**
	 * Returns the path saved by the last successful stop, or an empty string until then.
	 */
	public String getFillFullPath() 
	{
		return mFillFullPath;
	}
	public void setBegAndEndMin(int begSecond, int endSecond)
	{
		mBegMinSecond = begSecond;
		mEndMinSecond = endSecond;
	}
	
	public interface PBDownLoadListener
	{
		//onBeginPlay， 回放开始
		void onBeginPlay();
		//onUpdatePlay，週期性回放更新
		void onUpdatePlay(int time);
		//onEndPlay， 回放结束
		void onEndPlay(int result);
	}
	
	public void setDownLoadListener(PBDownLoadListener listener)
	{
		mDownLoadListener = listener;
	}
	
	public void setLanInfo(String mLanIp, Integer mLanPort)
	{
		this.mLanIp = mLanIp;
		this.mLanPort = mLanPort;
	}
	
	public void setPBDownLoadPathEx(String mCacheDownLoadPath, String mFileDownLoadPath, String mVelIdno,  String mTime, int mFileType)
	{
		this.mVelIdno = mVelIdno;
		this.mTime = mTime;
		this.mFileType = mFileType;
		this.mCacheDownLoadPath = mCacheDownLoadPath;
		this.mFileDownLoadPath = mFileDownLoadPath;
	}
}
