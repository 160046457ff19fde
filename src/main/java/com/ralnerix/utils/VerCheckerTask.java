/*
 * Checks in the background whether a newer app version is published. doInBackground takes a URL
 * and a format code, 1 for JSON or 2 for XML, fetches the URL with a GET request and parses the
 * body with UOnlineUpdateUtil. The server version, download path and description are then stored
 * in shared preferences. onPostExecute broadcasts APP_UPDATE with isNewVer, true only when the
 * local version number is lower than the server's.
 */
package com.ralnerix.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.bramevia.uuttools.UOnlineUpdateUtil;
import com.bramevia.uuttools.UVersionUtil;
import com.bramevia.uuttools.bean.UUpdateBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VerCheckerTask extends AsyncTask {
	private Context context;
	private UOnlineUpdateUtil updateUtil;
	/**
	 * args[0] is the URL and args[1] the format code as a decimal string; fewer than two arguments
	 * throws before any request is made.
	 */
	private Boolean checkVersion(Object... args) {
			String urlPath = args[0].toString();
			int verType = Integer.valueOf(args[1].toString());
			
			// 参数查询对象及服务器端返回结果信息
			BufferedReader bufReader = null;
			StringBuffer backInfo = null;
			
			// 实例化HttpClient对象
			DefaultHttpClient clientObj = new DefaultHttpClient();
			HttpGet getObj = new HttpGet(urlPath);
			
			getObj.addHeader("Content-Type", "text/json");
			
			try {
				// 发出GET请求
				HttpResponse response = clientObj.execute(getObj);
				// 如果状态码为200,就是正常返回
				if (response.getStatusLine().getStatusCode() == 200) {
					// 获取服务器返回过来的二进制流
					bufReader = new BufferedReader(new InputStreamReader(
							response.getEntity().getContent()));
					String line = null;
					backInfo = new StringBuffer();
					// 循环读取响应内容写入到StringBuffer中
					while ((line = bufReader.readLine()) != null) {
						backInfo.append(line);
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The connection manager is shut down and the reader closed whether or not the
				// request succeeded; network errors are only printed and leave backInfo null.
				clientObj.getConnectionManager().shutdown();
				if (bufReader != null) {
					try {
						bufReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			// A failed or non-200 request is parsed as an empty string, and a format code other
			// than 1 or 2 leaves uBean null, so the result is false.
			String notifyContent = "";
			if (backInfo != null) {
				notifyContent = backInfo.toString();
			}
				
			UUpdateBean uBean = null;
			
			// 检查到服务端最新版本信息服务数据类型，1、JSON格式，2、XML格式
			if (verType == 1) {
				uBean = updateUtil.parseJson(notifyContent);
			} else if (verType == 2) {
				uBean = updateUtil.parseXML(notifyContent);
			}
				
			if (uBean == null) {	// 判断下返回的实体数据
				return false;
			} else {
				SharedPreferences sharedPref = context.getSharedPreferences(
						"com.weband.android_preferences.xml",
						Context.MODE_PRIVATE);

				// 获取到当前程序的版本及服务端最新版本
				UVersionUtil versionUtil = new UVersionUtil(context);
				
				int versionLoc = versionUtil.getVersionNameToInt();
				int versionSvr = versionUtil.getVersionNameToInt(uBean
						.getVersion());
				
				// 将服务端最新版本信息设置到SharedPreferences文件中
				SharedPreferences.Editor editorWriter = sharedPref.edit();
				// Server values are stored even when they are not newer; commit writes them before
				// the comparison result is returned.
				editorWriter.putString("service_version", uBean.getVersion());
				editorWriter.putString("download_path", uBean.getUrl());
				editorWriter.putString("update_info", uBean.getDescribe());
				editorWriter.commit();

				return versionLoc < versionSvr;
			}
		}

	/**
	 * updateUtil is built once here and used by checkVersion to parse the response.
	 */
	public VerCheckerTask(Context context) {
		this.context = context;
		updateUtil = new UOnlineUpdateUtil(context);
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		return this.checkVersion(params);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		// The result of doInBackground is cast back to Boolean and sent as the isNewVer extra.
		Boolean isNewVersion = (Boolean) result;
		super.onPostExecute(isNewVersion);
		Intent intent = new Intent("com.weband.android.ble.APP_UPDATE");
		intent.putExtra("isNewVer", isNewVersion);
		context.sendBroadcast(intent);
	}
}
