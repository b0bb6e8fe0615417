/*
 * Keeps one shared table of API permission flags parsed from JSON; init or setApiPermission must
 * load it before hasApiPermission can return true.
 */
package com.tencent.ysdk.shell.framework.config;

import com.tencent.ysdk.shell.libware.util.SafeJSONObject;

import org.json.JSONException;

public class PermissionManager {
	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built object.
	 */
	private static volatile PermissionManager instance = null;
	private SafeJSONObject mApiPermissionJson = null;
	
	private final static String DEFAULT_API_PERMISSION = "{ \"WGLoginQQ\" : 1,\"WGLoginWX\" : 1 ,\"WGSendToQQ\" : 1 ,\"WGSendToWeixin\" : 1 ,\"WGSendToWeixinWithPhoto\" : 1 ,\"WGRefreshWXToken\" : 1 }";
	
	public static PermissionManager getInstance() {
		if (instance == null) {
			synchronized (PermissionManager.class) {
				if (instance == null) {
					instance = new PermissionManager();
				}
			}
		}
		return instance;
	}

	public boolean hasApiPermission(String apiName) {
        try {
        	// False when nothing is loaded or the name is absent; only the integer 1 grants
        	// access, so 0 or 2 deny.
        	return mApiPermissionJson != null && mApiPermissionJson.has(apiName) && 1 == mApiPermissionJson.getInt(apiName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
	}
	
	public void init() {
		setApiPermission(DEFAULT_API_PERMISSION);
	}
	
	public void setApiPermission(String apiPermission) {
		if (apiPermission != null) {
			try {
				// On null or malformed input, the previously loaded table stays in effect.
				mApiPermissionJson = new SafeJSONObject(apiPermission);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
}
