/*
 * Reports this app's network byte counts by uid. The instance from getInstance resolves the uid
 * once, by matching the app's process name against running processes, and stores it in a static
 * field all readers use. getRxBytes and getTxBytes start from the TrafficStats count and, if the
 * /proc/uid_stat file for that uid can be read, return its number instead. getTotalBytes adds the
 * two, and a -1 from either means unavailable and is passed on.
 */
package com.ixsalia.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.TrafficStats;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.util.log.AppLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

public class TrafficMonitor {

	static int uid;

	private static TrafficMonitor instance;

	public TrafficMonitor(final Context context) {
		// Writes the shared static uid, so every instance reads the same value.
		uid = findAppUid();
	}

	public static TrafficMonitor getInstance(final Context context) {
		if(null == instance) {
			instance = new TrafficMonitor(context);
		}
		return instance;
	}

	public static long getTotalTraffic() {
		// Uses the application as context, so this works before any other getInstance call.
		TrafficMonitor trafficMonitor = getInstance(RootApplication.getInstance());
		return trafficMonitor.getTotalBytes();
	}

	public static void logTraffic(String method, long startTotalTraffic) {
	}


	private int findAppUid() {
		// Stays -1 when no process matches or any exception occurs, including a null process list.
		int uid = -1;
		try {
			ActivityManager am = (ActivityManager) RootApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
			ApplicationInfo appinfo = RootApplication.getInstance().getApplicationInfo();
			List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo info : list) {
				if (info.processName != null && info.processName.equals(appinfo.processName)) {
					uid = info.uid;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uid;
	}

	/**
	 * 发送流量
	 */
	public long getTxBytes() {
		final long download = TrafficStats.getUidTxBytes(uid);
		// -1 from TrafficStats means the count is unavailable; it is returned before any file is
		// touched.
		if (download == -1) {
			return -1;
		}
		final String rtFile = "/proc/uid_stat/" + uid + "/tcp_snd";
		// 读取失败时沿用 TrafficStats 的值
		long transport = download;
		// A readable /proc/uid_stat file overrides the TrafficStats value; a missing file keeps
		// the TrafficStats value.
		try {
			final RandomAccessFile rt_file = new RandomAccessFile(rtFile,"r");
			try {
				// A file that is empty or not numeric makes parseLong throw NumberFormatException,
				// which is not caught here and reaches the caller.
				transport = Long.parseLong(rt_file.readLine());
			} catch (final IOException ex) {
				AppLogger.INSTANCE.error("TrafficInfo", "IOException: " + ex.getMessage());
				ex.printStackTrace();
			} finally {
				try {
					rt_file.close();
				} catch (IOException e) {
					AppLogger.INSTANCE.error("TrafficInfo", "Close RandomAccessFile exception: " + e.getMessage());
				}
			}
		} catch (final FileNotFoundException ex) {
			AppLogger.INSTANCE.error("TrafficInfo", "FileNotFoundException: " + ex.getMessage());
			return download;
		}

		return transport;
	}

	/**
	 * 总流量
	 */
	public long getTotalBytes() {
		long download = getRxBytes();
		long transport = getTxBytes();
		// Either side unavailable makes the total unavailable; e.g. rx 1000 and tx 500 give 1500.
		if (download == -1 || transport == -1) {
			return -1;
		}
		return (download + transport);
	}

	/**
	 * 接收流量
	 */
	public long getRxBytes() {
		long download = TrafficStats.getUidRxBytes(uid);
		if (download == -1) {
			return -1;
		}
		AppLogger.INSTANCE.debug("test", download + "--1");
		final String rtFile = "/proc/uid_stat/" + uid + "/tcp_rcv";
		// 读取失败时沿用 TrafficStats 的值
		long transport = download;
		try {
			final RandomAccessFile rt_file = new RandomAccessFile(rtFile,"r");
			try {
				transport = Long.parseLong(rt_file.readLine());
			} catch (final IOException ex) {
				AppLogger.INSTANCE.error("TrafficInfo", "IOException: " + ex.getMessage());
				ex.printStackTrace();
			} finally {
				try {
					rt_file.close();
				} catch (IOException e) {
					AppLogger.INSTANCE.error("TrafficInfo", "Close RandomAccessFile exception: " + e.getMessage());
				}
			}
		} catch (final FileNotFoundException ex) {
			AppLogger.INSTANCE.error("TrafficInfo", "FileNotFoundException: " + ex.getMessage());
			// As in getTxBytes, a missing file keeps the TrafficStats value.
			transport = download;
		}
		AppLogger.INSTANCE.debug("test", transport + "--2");
		return transport;
	}
}
