/*
 * Receives the remote weather service's callbacks and forwards them to a listener held only
 * through a weak reference, so nothing is delivered once the listener is collected. It also
 * removes finished or canceled requests from a queue shared with its creator. That queue lists
 * requests by URL and lists a location-based request under the key GPS.
 */
package com.sylerex.bgtweather.service;

import android.os.RemoteException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class ClientCallbackBinder extends IClientInterface.Stub {

	/**查询天气结果的监听对象*/
	private WeakReference<WeatherManager.WeatherServiceListener> mListener = null;
	private ArrayList<String> mRequestQueue = null;

	public ClientCallbackBinder(WeatherManager.WeatherServiceListener listener, ArrayList<String> queue) {
		mListener = new WeakReference<WeatherManager.WeatherServiceListener>(listener);
		mRequestQueue = queue;
	}

	public void destroy() {
		mListener = null;
		mRequestQueue = null;
		attachInterface(null, null);
	}

	@Override
	public void loadComplete(String url) throws RemoteException {
		// A URL that is not queued by itself clears the GPS entry when it contains &slon=. The
		// listener hears of the completion either way.
		WeatherManager.WeatherServiceListener listener = mListener.get();
		if (listener != null) {

			/*
			 * 请求队列中以url记录请求, 根据经纬度发起的请求记录为关键字"GPS",
			 * 完成后从队列中移除
			 */
			if (mRequestQueue.contains(url)) {
				mRequestQueue.remove(url);
			}
			else if(mRequestQueue.contains("GPS") && url.contains("&slon=")){
				mRequestQueue.remove("GPS");
			}

			listener.onWeatherFetched(url);
		}
	}

	@Override
	public void canceled(String url, int ex_type) throws RemoteException {
		WeatherManager.WeatherServiceListener listener = mListener.get();
		// An ex_type of 0 is dropped entirely. For a GPS request, locating disabled goes to
		// onLocatingDisabled alone, and every other code is reported as an ordinary cancel.
		if (listener != null && ex_type != 0) {
			//请求完成的url包含在请求队列中
			if (mRequestQueue.contains(url)) {
				mRequestQueue.remove(url);
				listener.onFetchCanceled(url, ex_type);
			} else if (url != null && (url.contains("GPS") || url.contains("&slon="))) {
				mRequestQueue.remove("GPS");
				//定位未启用
				if (ex_type == WeatherManager.CANCEL_LOCATING_DISABLED){
					listener.onLocatingDisabled();
				}
				else if(ex_type == WeatherManager.CANCEL_LOCATING_TIMEOUT){
					listener.onFetchCanceled(url, ex_type);
				}
				//其他情况与取消事件作相同处理
				else{
					listener.onFetchCanceled(url, ex_type);
				}
			} else {
				listener.onFetchCanceled(url, ex_type);
			}
		}
	}

	@Override
	public void onSearchLocationResult(int type, String[] location ,String[] code) throws RemoteException {
		WeatherManager.WeatherServiceListener listener = mListener.get();
		if (listener != null) {
			listener.onSearchResult(type, location,code);
		}
	}
}
