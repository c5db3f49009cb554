/*
 * Gathers device, OS, CPU, network and app identifiers for a server strategy query and turns them
 * into an HTTP GET query string. The constructor reads most fields once, from Build, system
 * properties, network interfaces and the package manager. The CDE version, player version and app
 * id stay null until their setters run. Call those setters before toHttpGetParams, or those keys
 * are sent with empty values.
 */
package com.braroto.cmf.core.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemProperties;

import com.braroto.cmf.utils.DeviceUtils;
import com.braroto.cmf.utils.HttpUtils;
import com.braroto.cmf.utils.Logger;
import com.braroto.cmf.utils.NetworkUtils;
import com.braroto.cmf.utils.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ServerStrategyRequest extends BasicRequest {

	private final String osType;

	private final String osVersion;

	private final String cpuAbi;

	private String cpuModel;

	private String cdeVersion;

	private String lecPlayerVersion;

	private String appId;

	private String appVersion;

	private final String imei;

	private final String model;

	private final String packageName;

	private String macAddress;

	/**
	 * If the package lookup fails, appVersion stays null and the exception is only logged, not
	 * rethrown.
	 */
	public ServerStrategyRequest(Context context) {
		super();
		osType = "Android";
		osVersion = DeviceUtils.getAndroidVersion();
		cpuAbi = Build.CPU_ABI;
		model = Build.MODEL;
		imei = DeviceUtils.getIMEI(context);
		packageName = context.getPackageName();
		// Generic Qualcomm hardware names carry no model; fall back to the board platform
		String cpuModel = Build.HARDWARE;
		if (StringUtils.isEmpty(cpuModel) || cpuModel.equalsIgnoreCase("qcom")) {
			// Example: Build.HARDWARE "QCOM" matches case-insensitively, so it is replaced by
			// ro.board.platform, or by "unknown" when that property is unset.
			cpuModel = SystemProperties.get("ro.board.platform", "unknown");
		}
		this.cpuModel = cpuModel;
		// The Ethernet MAC is preferred, and the Wi-Fi MAC is read only when it is empty.
		// macAddress can still be empty if neither interface yields one.
		String mac = NetworkUtils.getEthMac(":");
		if (StringUtils.isEmpty(mac)) {
			mac = NetworkUtils.getWlanMac(":");
		}
		macAddress = mac;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
			appVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.w(e.toString());
		}
	}

	public String getOsType() {
		return osType;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getCpuAbi() {
		return cpuAbi;
	}

	public String getCpuModel() {
		return cpuModel;
	}

	public String getCdeVersion() {
		return cdeVersion;
	}

	public void setCdeVersion(String cdeVersion) {
		this.cdeVersion = cdeVersion;
	}

	public String getLecPlayerVersion() {
		return lecPlayerVersion;
	}

	public void setLecPlayerVersion(String lecPlayerVersion) {
		this.lecPlayerVersion = lecPlayerVersion;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getImei() {
		return imei;
	}

	public String getModel() {
		return model;
	}

	@Override
	public String toHttpGetParams() {
		StringBuilder params = new StringBuilder();
		// A HashMap keeps no fixed order, so the key=value pairs come out in no guaranteed order.
		Map<String, String> args = new HashMap<String, String>();
		args.put("ostype", osType);
		args.put("osversion", osVersion);
		args.put("cpuabi", cpuAbi);
		args.put("cpumodel", cpuModel);
		args.put("cdeversion", cdeVersion);
		args.put("lecplayerversion", lecPlayerVersion);
		args.put("appId", appId);
		args.put("appversion", appVersion);
		args.put("packagename", packageName);
		args.put("macaddress", macAddress);
		args.put("imei", imei);
		args.put("model", model);

		Iterator<Map.Entry<String, String>> it = args.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			// Only values are encoded; keys are appended as written. A null value becomes empty,
			// so an unset cdeVersion yields "cdeversion=". The "&" is added only when another
			// entry follows, so there is no trailing separator.
			params.append(entry.getKey()).append("=")
					.append(entry.getValue() == null ? "" : HttpUtils.getEncodedParam(entry.getValue()))
					.append(it.hasNext() ? "&" : "");
		}
		return params.toString();
	}

	@Override
	public String toHttpPostParams() {
		// Only the GET form is built; this returns null.
		return null;
	}
}
