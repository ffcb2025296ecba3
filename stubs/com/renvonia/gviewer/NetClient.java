// Stand-in for the CMSV6 video SDK's NetClient (native client of a DVR and its server): no video or audio; file searches find what a test put on the stand-in device, and downloads save the content a test gave its files.
package com.renvonia.gviewer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Handles are numbers above 0; 0 means the call failed (not initialized, no session or no server). The
 * stand-in devices hold only file records, one ';'-separated line each, as the search hands them
 * out: name;year;month;day;beginSecond;endSecond;-;channel;length;fileType;location;serverId;
 * channelMask;alarmInfo;offset;recording;stream. Devices send no video or audio; a download gets the
 * content a test gave the file by name, or nothing.
 */
public class NetClient {
	/** SFGetSearchFile: a record was copied out. */
	public static final int SEARCH_RECORD = 0;
	/** SFGetSearchFile: no more records. */
	public static final int SEARCH_FINISHED = 99;
	/** SFGetSearchFile: the search was never started or its handle is unknown. */
	public static final int SEARCH_FAILED = 100;
	private static final int ERROR = -1;

	private static final Map<String, List<String>> DEVICE_FILES = new HashMap<>();
	private static final Map<String, Map<String, byte[]>> DEVICE_CONTENT = new HashMap<>();
	private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
	private static final Map<Long, Object> HANDLES = new HashMap<>();

	private static boolean sInitialized;
	private static String sSession;
	private static String sDirServer;

	private static final class Search {
		final String devIdno;
		ArrayDeque<String> results;

		Search(String devIdno) {
			this.devIdno = devIdno;
		}
	}

	private static final class Download {
		String directory;
		String fileName;
		byte[] received;
		int receivedMillis;
	}

	private static final class MonitorSession {
	}

	/** For tests: the files the device with this id holds (replacing any before). */
	public static synchronized void setDeviceFiles(String devIdno, String... records) {
		DEVICE_FILES.put(devIdno, new ArrayList<>(Arrays.asList(records)));
	}

	/** For tests: the content of the file with this name (a record's first field) on the device. */
	public static synchronized void setFileContent(String devIdno, String name, byte[] content) {
		DEVICE_CONTENT.computeIfAbsent(devIdno, k -> new HashMap<>()).put(name, content.clone());
	}

	public static synchronized void Initialize(String storagePath) {
		sInitialized = true;
	}

	/** Closes every open handle. */
	public static synchronized void UnInitialize() {
		HANDLES.clear();
		sInitialized = false;
		sSession = null;
		sDirServer = null;
	}

	/** Binds the native layer to the calling thread; there is no native layer here. */
	public void SetJniEnv() {
	}

	public static synchronized void SetSession(String session) {
		sSession = session;
	}

	public static synchronized void SetDirSvr(String server, String lanServer, int port, int lanPort) {
		sDirServer = server + ":" + port;
	}

	/** Initialized, signed in (session) and pointed at a server. */
	public static synchronized boolean isReady() {
		return sInitialized && sSession != null && !sSession.isEmpty() && sDirServer != null;
	}

	private static long open(Object state) {
		long handle = NEXT_HANDLE.getAndIncrement();
		HANDLES.put(handle, state);
		return handle;
	}

	private static <T> T get(long handle, Class<T> type) {
		Object state = HANDLES.get(handle);
		return type.isInstance(state) ? type.cast(state) : null;
	}

	private static int close(long handle) {
		return HANDLES.remove(handle) != null ? 0 : ERROR;
	}

	// --- file search

	public static synchronized long SFOpenSrchFile(String devIdno, int location, int type) {
		return isReady() ? open(new Search(devIdno)) : 0;
	}

	public static synchronized int SFSetRealServer(long handle, String server, int port, String user) {
		return get(handle, Search.class) != null ? 0 : ERROR;
	}

	/** Finds the device's records of that day and type (-1 all) on that channel (99 all) overlapping the seconds. */
	public static synchronized int SFStartSearchFile(long handle, int year, int month, int day, int fileType, int channel, int beginSecond, int endSecond) {
		Search search = get(handle, Search.class);
		if (search == null) return ERROR;
		search.results = new ArrayDeque<>();
		List<String> files = DEVICE_FILES.get(search.devIdno);
		if (files == null) return 0;
		for (String record : files) {
			String[] f = record.split(";");
			try {
				boolean sameDay = Integer.parseInt(f[1]) == year && Integer.parseInt(f[2]) == month && Integer.parseInt(f[3]) == day;
				boolean inTime = Integer.parseInt(f[4]) < endSecond && Integer.parseInt(f[5]) > beginSecond;
				boolean onChannel = channel == 99 || Integer.parseInt(f[7]) == channel;
				boolean ofType = fileType == -1 || Integer.parseInt(f[9]) == fileType;
				if (sameDay && inTime && onChannel && ofType) search.results.add(record);
			} catch (RuntimeException malformed) {
				// The device hands out what it holds; the reader finds out.
				search.results.add(record);
			}
		}
		return 0;
	}

	/** Copies the next record, zero-terminated when it fits, into the buffer. */
	public static synchronized int SFGetSearchFile(long handle, byte[] buffer, int size) {
		Search search = get(handle, Search.class);
		if (search == null || search.results == null) return SEARCH_FAILED;
		String record = search.results.poll();
		if (record == null) return SEARCH_FINISHED;
		byte[] bytes = record.getBytes(StandardCharsets.UTF_8);
		int n = Math.min(bytes.length, Math.min(size, buffer.length));
		System.arraycopy(bytes, 0, buffer, 0, n);
		if (n < Math.min(size, buffer.length)) buffer[n] = 0;
		return SEARCH_RECORD;
	}

	public static synchronized int SFStopSearchFile(long handle) {
		Search search = get(handle, Search.class);
		if (search == null) return ERROR;
		search.results = null;
		return 0;
	}

	public static synchronized int SFCloseSearchFile(long handle) {
		return close(handle);
	}

	// --- archive playback and download: the device sends a file's whole content at once, if it has any

	public static synchronized long PBOpenPlayBackEx(String cachePath) {
		return isReady() ? open(new Download()) : 0;
	}

	public static synchronized int PBSetRealServer(long handle, String server, int port, String user) {
		return get(handle, Download.class) != null ? 0 : ERROR;
	}

	/** The file will be saved as fileName in directory. */
	public static synchronized int PBStartDownloadEx(long handle, String directory, String vehicleIdno, String fileName, int channel, int fileType) {
		Download download = get(handle, Download.class);
		if (download == null) return ERROR;
		download.directory = directory;
		download.fileName = fileName;
		return 0;
	}

	/** Asks the device for the file of the search record (its first length bytes); it sends the content it holds. */
	public static synchronized int PBStartPlaybackEx(long handle, byte[] fileInfo, int length, int channel, int beginSecond, int endSecond, int mode, String devIdno) {
		Download download = get(handle, Download.class);
		if (download == null || fileInfo == null) return ERROR;
		String[] f = new String(fileInfo, 0, Math.min(length, fileInfo.length), StandardCharsets.UTF_8).split(";");
		Map<String, byte[]> files = DEVICE_CONTENT.get(devIdno);
		byte[] content = files != null ? files.get(f[0]) : null;
		if (content != null && f.length > 5) {
			download.received = content;
			download.receivedMillis = (Integer.parseInt(f[5]) - Integer.parseInt(f[4])) * 1000;
		}
		return 0;
	}

	/** 0 once the file is complete. */
	public static synchronized int PBIsDownFinished(long handle) {
		Download download = get(handle, Download.class);
		return download != null && download.received != null ? 0 : 1;
	}

	/** Milliseconds of the file received so far. */
	public static synchronized int PBGetDownTime(long handle) {
		Download download = get(handle, Download.class);
		return download != null && download.received != null ? download.receivedMillis : 0;
	}

	/** Saves the received file, fills in its path (zero-terminated when it fits) and returns 0; ERROR when nothing was received or saving failed. */
	public static synchronized int PBEndDownloadWithFilePath(long handle, byte[] path, int size) {
		Download download = get(handle, Download.class);
		if (download == null || download.received == null || download.directory == null) return ERROR;
		File file = new File(download.directory, download.fileName);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(download.received);
		} catch (IOException e) {
			return ERROR;
		}
		byte[] bytes = file.getPath().getBytes(StandardCharsets.UTF_8);
		int n = Math.min(bytes.length, Math.min(size, path.length));
		System.arraycopy(bytes, 0, path, 0, n);
		if (n < Math.min(size, path.length)) path[n] = 0;
		return 0;
	}

	public static synchronized int PBStopPlayback(long handle) {
		return get(handle, Download.class) != null ? 0 : ERROR;
	}

	public static synchronized int PBClosePlayback(long handle) {
		return close(handle);
	}

	// --- listening to the cabin: the device sends no sound

	public static synchronized long MTOpenMonitor(String devIdno, int channel, int mode) {
		return isReady() ? open(new MonitorSession()) : 0;
	}

	public static synchronized int MTStartMonitor(long handle) {
		return get(handle, MonitorSession.class) != null ? 0 : ERROR;
	}

	/** 0 with the wave format once sound has arrived; none does. */
	public static synchronized int MTGetWavFormat(long handle, int[] format) {
		return ERROR;
	}

	/** Bytes of sound copied out: none. */
	public static synchronized int MTGetWavData(long handle, byte[] data, int size) {
		return 0;
	}

	public static synchronized int MTStopMonitor(long handle) {
		return get(handle, MonitorSession.class) != null ? 0 : ERROR;
	}

	public static synchronized int MTCloseMonitor(long handle) {
		return close(handle);
	}
}
