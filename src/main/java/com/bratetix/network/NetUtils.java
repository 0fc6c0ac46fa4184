/*
 * Helpers for building requests and checking connectivity. A static query-string builder is used
 * by HttpRequestTask, static methods check network state, and instance methods switch Wi-Fi and
 * mobile data. Instance methods read the Context from the one-argument constructor. setMobileData
 * stores the ConnectivityManager that its reflective helpers then use, so those helpers must run
 * after it has set it.
 */
package com.bratetix.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 请求网络地址的Utils工具类
 *         	isNetworkAvailable() 判断当前设备网络是否可用
 *         	toggleWifi() 当前设备wifi打开则关闭，关闭则打开
 *         	setMobileData() 设置移动数据开关并返回切换前的结果
 */
public class NetUtils {

  private static String LOG_TAG="NetUtils";
	
  Context context;
	public NetUtils(){
	}
	public NetUtils(Context context){
		this.context = context;
	}
  public static String buildQueryString(Bundle bundle) throws UnsupportedEncodingException{
		// An empty Bundle yields an empty string; null is not checked, so callers must test for it
		// first, as HttpRequestTask does.
		if(bundle.isEmpty()){
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for(String key:bundle.keySet()){
			builder.append('&').append(URLEncoder.encode(key, "UTF-8"));
			builder.append('=');
			// getString gives null for missing or non-string values; those become empty, so the
			// pair still appears as key=.
			String value = bundle.getString(key);
			if(value == null)
				value = "";
			builder.append(URLEncoder.encode(value, "UTF-8"));
		}
		// Keys and values are URL-encoded, so the first & is always the leading separator: a=1 and
		// b=x y give &a=1&b=x+y, which is returned as ?a=1&b=x+y.
		return builder.toString().replaceFirst("&", "?");
	}
  private static List<NameValuePair> toNameValuePairs(Bundle bundle) throws UnsupportedEncodingException {
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		for(String key:bundle.keySet()){
			String value = null;
			Object object = bundle.get(key);
			if(object!=null){
				// Non-string values are still added, paired with a null value; null entries are
				// skipped.
				if(object.getClass().equals(String.class)){
					value = bundle.getString(key);
				}
				Log.i(LOG_TAG, key+":"+value);
				nameValuePair.add(new BasicNameValuePair(key, value));
			}
		}
		return nameValuePair;
	}
  private static boolean hasConnectedNetwork(Context pContext) {
		ConnectivityManager connectivityManager = (ConnectivityManager) pContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
		if (networkInfos != null) {
			for (int i = 0; i < networkInfos.length; i++) {
				// Returns true as soon as any network reports CONNECTED, whatever its type.
				if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}
  /**
	 * 判断当前设备网络是否可用
	 */
	public static boolean isNetworkAvailable(Context pContext) {
		// Starts true and becomes false when there is no ConnectivityManager or no available
		// active network.
		boolean result = true;
		// 取得ConnectivityManager
		Context localContext = pContext.getApplicationContext();
		ConnectivityManager cMgr = (ConnectivityManager) localContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cMgr == null) {
			result = false;
		} else {
			// 测试当前网络状态
			NetworkInfo nInfo = cMgr.getActiveNetworkInfo();
			if ((nInfo == null) || (!nInfo.isAvailable())) {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * 当前设备wifi打开则关闭，关闭则打开
	 */
	public void toggleWifi(){
		// Needs the Context constructor; with the no-argument constructor, context is null.
		WifiManager wifiManager =  (WifiManager) context.getSystemService(Context.WIFI_SERVICE);   	 
	    if (wifiManager.isWifiEnabled())            
	    { 
	        wifiManager.setWifiEnabled(false); 
	    } 
	    else 
	    { 
        wifiManager.setWifiEnabled(true); 
	    }	  
	 }
	ConnectivityManager connectivityManager;
	/**
	 * 设置移动数据开关并返回切换前的结果
	 */
	public boolean setMobileData(boolean bEnable) {
		connectivityManager = (ConnectivityManager)context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		// 切换前的移动数据开关状态
		boolean bResult = invokeBooleanGetter("getMobileDataEnabled");
		// Switches only when the current state differs from the request; the return value is the
		// state before any change.
		if (bResult == !bEnable) {
			// 开关不同时才切换
			invokeBooleanSetter("setMobileDataEnabled", bEnable);
		}
		return bResult;
	}
	/**
	 * 处理上面setMobileData方法中的切换前的移动数据开关状态的处理，供上面方法调用
	 * @param getMethodName   "getMobileDataEnabled"
	 */
	private boolean invokeBooleanGetter(String getMethodName) {

		// Stays false if the reflective call throws, so setMobileData then treats mobile data as
		// off.
		Boolean result = false;
		

		Class<?> cmClass = connectivityManager.getClass();
		try {
			Method method = cmClass.getMethod(getMethodName);

			result = (Boolean) method.invoke(connectivityManager);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	/**  开关调用
	 * 处理上面setMobileData方法中的切换移动数据操作（开关调用），供上面方法调用
	 * @param setMethodName   "setMobileDataEnabled"
	 */
	final void invokeBooleanSetter(String setMethodName, boolean enabled) {

		Class<?> cmClass = connectivityManager.getClass();
		try {
			Method method = cmClass.getMethod(setMethodName, boolean.class);

			// Failures are printed and otherwise ignored, so setMobileData cannot tell whether the
			// switch happened.
			method.invoke(connectivityManager, enabled);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
