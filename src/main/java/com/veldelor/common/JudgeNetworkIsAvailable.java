/*
 * Reports whether any network known to ConnectivityManager is CONNECTED. It returns true at the
 * first such entry, and false when the manager or its list is null or empty or when no entry is
 * connected. The state and type name of each entry it checks are printed to standard output.
 */
package com.veldelor.common;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class JudgeNetworkIsAvailable {

	public boolean isNetworkAvailable(Activity context) {
	    ConnectivityManager cm;
	    cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    if(cm != null){
	    	NetworkInfo[] info = cm.getAllNetworkInfo();
	    	if(info != null && info.length > 0){
	    		for(int i = 0;i < info.length; i++){
	    			System.out.println(i + "===状态===" + info[i].getState());
	    			System.out.println(i + "===类型===" + info[i].getTypeName());
	    			if(info[i].getState() == NetworkInfo.State.CONNECTED){
	    				return true;
	    			}
	    		}
	    	}
	    }
	    return false;
	}
}
