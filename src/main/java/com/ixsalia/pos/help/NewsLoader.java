/*
 * Fetches two plain-text values from the server for the current shop: a news count since a given
 * time, and a last-time value. Each request runs on its own background thread and hands its body
 * to the caller's Handler in a Message whose what field is the request type (0 for news count, 1
 * for last time). Callers call loadNewsSince or loadLastTime, then read msg.obj as a String in
 * handleMessage.
 */
package com.ixsalia.pos.help;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.pos.config.ServerConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class NewsLoader{

	private Handler handler;
	/**
	 * Timestamp sent as the time parameter in news-count requests; loadNewsSince sets it before
	 * starting the request.
	 */
	private long lastTime=0;
	private static final String TAG = "NewsLoader";
	private final String shopId;
	
	
	public NewsLoader(Handler handler){
		this.handler = handler;
		shopId = RootApplication.getDbHelper().getShopId();
	}

	public void loadNewsSince(long lastTime){
		this.lastTime = lastTime;
		startRequest(0);
	}
	public void loadLastTime(){
		startRequest(1);
	}
	public void startRequest(int type){
		String url ="";
		switch (type) {
		case 0:
			url = ServerConfig.ApiUrls.getNewsCountUrl()+"?time="+lastTime+"&product=lqk&shopid=" + shopId + "&type=retail";
			Log.e(TAG, "NewsCount"+url);
			break;
		case 1:
			url = ServerConfig.ApiUrls.getLastTimeUrl()+"?product=lqk&shopid=" + shopId + "&type=retail&brandid=1";
			Log.e(TAG, "LastTime"+url);
			break;

		default:
			break;
		}
		// Copied into a final local so the anonymous thread can capture it; for an unknown type
		// the URL stays empty.
		final String requestUrl = url;
		new Thread() {
			@Override
			public void run() {
				super.run();
				Message m = new Message();
				m.what = type;
				m.obj = fetchUrl(requestUrl);
				handler.sendMessage(m);
			}

		}.start();

	}
	public String fetchUrl(String requestUrl) {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet get = new HttpGet(requestUrl);
		HttpResponse response;
		try {
			response = httpclient.execute(get);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				InputStream iStream = entity.getContent();
				return readStream(iStream);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		// Reached on a non-200 status or any exception, so the handler receives an empty string
		// rather than null.
		return "";
	}

	// Given a stream, convert it to a string
	private String readStream(InputStream iStream) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();

		byte[] buffer = new byte[1024];
		String s;
		try {
			int len = iStream.read(buffer);
			while (len != -1) {
				bo.write(buffer, 0, len);
				len = iStream.read(buffer);
			}
			s=new String(bo.toByteArray(),"UTF-8");
		} finally {
			bo.close();
			iStream.close();
		}

		return s;
	}
}
