/*
 * Fetches provider settings over HTTP as a chain of thread-pool tasks and picks a company for a
 * port name. init starts getConfig. getPorts runs only if the config enables providers, and
 * getProviders runs only after a non-empty port list arrives, so the static lists fill in that
 * order and may be empty while tasks run. getProvider tries companies on the matched port first,
 * then companies on its parent port.
 */
package com.quavavel.provider;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.quavavel.utils.NetUtils;
import com.quavavel.utils.ThreadPool;
import com.quavavel.view.UserService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderManager {
	private static List<Provider> providers = new ArrayList<>();
	private static List<ProviderPort> providerPorts = new ArrayList<>();
	/**
	 * Set true only by getConfig and never cleared; both lists are only appended to.
	 */
	private static boolean isProvider = false;

	private static final String TAG = ProviderManager.class.getSimpleName();

	public static void init() {
		getConfig();
	}

	/**
	 * True only after all three stages succeeded with at least one port and one company.
	 */
	public static boolean enableProvider() {
		return isProvider && providerPorts.size() > 0 && providers.size() > 0;
	}

	public static Provider getProvider(String port) {
		// Keeps the text before ",CN", lowercased with spaces removed, e.g. "Port A,CN" becomes
		// "porta".
		int i = port.indexOf(",CN");
		port = port.substring(0, i);
		port = port.toLowerCase().replace(" ", "");
		Log.e(TAG, port);
		String portId = null;
		int parentId = 0;
		for (ProviderPort providerPort : providerPorts) {
			String portnameEn = providerPort.getNameEn().toLowerCase().replace(" ", "");
			// Substring match on normalized English names; the first port in list order containing
			// the query wins.
			if (portnameEn.contains(port)) {
				portId = providerPort.getID();
				parentId = providerPort.getParentID();
				break;
			}
		}
		Log.e(TAG, "portId:" + portId + ",parentId：" + parentId);
		List<Provider> target = new ArrayList<>();
		if (!TextUtils.isEmpty(portId)) {
			for (Provider provider : providers) {
				if (provider.getCompanyPort().equals(portId)) {
					target.add(provider);
				}
			}
		}
		int l = target.size();
		if (l > 0) {
			//随机选取
			int index = (int) (System.currentTimeMillis() / 1000L % l);
			return target.get(index);
		}
		//靠港失败，尝试靠锚
		if (parentId != 0) {
			for (Provider provider : providers) {
				if (provider.getCompanyPort().equals("" + parentId)) {
					target.add(provider);
				}
			}
		}
		l = target.size();
		if (l > 0) {
			//随机选取
			int index = (int) (System.currentTimeMillis() / 1000L % l);
			return target.get(index);
		}
		return null;
	}

	private static void getConfig() {
		ThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				String url = "http://open.marine-data.example/auth/getconfig?did=" + UserService.getInstance().getDid();
				String result = NetUtils.doGet(url);
				Log.d(TAG, result);
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject o = new JSONObject(result);
						if (o.has("status") && o.getInt("status") == 0) {
							if (o.has("data")) {
								o = o.getJSONObject("data");
								// Only a "fuwushang" value of 1 with status 0 continues the chain;
								// an empty reply or JSON error stops it silently.
								if (o.has("fuwushang") && o.getInt("fuwushang") == 1) {
									isProvider = true;
								}
								if (isProvider) {
									getPorts();
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	private static void getPorts() {
		ThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				String url = "http://open.marine-data.example/fuwushang/getportslite?did=" + UserService.getInstance().getDid();
				String result = NetUtils.doGet(url);
				Log.d(TAG, result);
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject o = new JSONObject(result);
						if (o.has("status") && o.getInt("status") == 0) {
							if (o.has("data")) {
								List<ProviderPort> providerPortList = JSON.parseArray(o.getString("data"), ProviderPort.class);
								if (providerPortList != null && providerPortList.size() > 0) {
									// Ports are stored before companies are requested, so lookups
									// may briefly find ports but no companies.
									providerPorts.addAll(providerPortList);
									getProviders();
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	private static void getProviders() {
		ThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				String url = "http://open.marine-data.example/fuwushang/getcompanyslite?did=" + UserService.getInstance().getDid();
				String result = NetUtils.doGet(url);
				Log.d(TAG, result);
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject o = new JSONObject(result);
						if (o.has("status") && o.getInt("status") == 0) {
							if (o.has("data")) {
								List<Provider> providerList = JSON.parseArray(o.getString("data"), Provider.class);
								if (providerList != null && providerList.size() > 0) {
									providers.addAll(providerList);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

}
