/*
 * Identifies the attached fiber scope and keeps the result in the static fields Info and Version,
 * which every call overwrites. The id comes either from a comma-separated info string read as raw
 * bytes or from USB vendor and product id strings. Both paths reset the fields and then look the
 * id up in a fixed table by exact string match. The lookup never returns null, so Info is set
 * whenever a lookup runs.
 */
package com.selnovio.fiberscope.helpers;

import android.util.Log;
import android.util.Pair;

import com.selnovio.fiberscope.helpers.ScopeInfo.Scope;
import com.selnovio.fiberscope.helpers.ScopeInfo.Type;

import java.util.StringTokenizer;

public class InfoParser {
	public static ScopeInfo Info;
	/**
	 * volatile makes each write visible to other threads that read Version.
	 */
	public static volatile int Version = 0;
	
	/**
	 * Keys must match character for character, so the hex case and spacing must equal the string
	 * built from vid and pid. The two DI2000 product ids share one Scope.
	 */
	private static ScopeInfo[] scopeInfoArray = {
		new ScopeInfo(Scope.FST_LIGTEL, "(Vendor=eb1a Product=2860)", Type.LIGTEL, Pair.create(320, 240)), 
		new ScopeInfo(Scope.FST_LIGTEL_CHN_JDSU, "(Vendor=eb1a Product=2861)", Type.LIGTEL_CHN_JDSU, Pair.create(320, 240)),
		new ScopeInfo(Scope.FST_LIGTEL_CHN_200, "(Vendor=0ac8 Product=3420)", Type.LIGTEL, Pair.create(320, 240)),
		new ScopeInfo(Scope.FST_ODM_VIS400D, "(Vendor=0c45 Product=62c0)", Type.ODM_VIS400D, Pair.create(320, 240)),
		new ScopeInfo(Scope.FST_UVC_JDSU, "(Vendor=0000 Product=180a)", Type.LIGTEL_CHN_JDSU, Pair.create(320, 240)),
		new ScopeInfo(Scope.FST_ANRITSU, "(Vendor=0ac8 Product=3530)", Type.ANRITSU, Pair.create(320, 240)),
		new ScopeInfo(Scope.FST_LIGHTEL_2MP, "(Vendor=0ac8 Product=c100)", Type.LIGTEL, Pair.create(320, 240)),
		new ScopeInfo(Scope.FST_ANRITSU_NEW, "(Vendor=7eef Product=0500)", Type.ANRITSU, Pair.create(320, 240)),
		new ScopeInfo(Scope.FST_ANRITSU_VIDEO_BUILTIN, "(Vendor=7eef Product=1500)", Type.ANRITSU, Pair.create(320, 240)),
		new ScopeInfo(Scope.FST_ANRITSU_ANALYSIS_BUILTIN, "(Vendor=7eef Product=2500)", Type.ANRITSU, Pair.create(320, 240)),
		new ScopeInfo(Scope.FST_LIGTEL_DI2000, "(Vendor=2aad Product=6503)", Type.LIGTEL_DI2000, Pair.create(640, 480)),
		new ScopeInfo(Scope.FST_LIGTEL_DI2000, "(Vendor=2aad Product=6504)", Type.LIGTEL_DI2000, Pair.create(640, 480)),
		new ScopeInfo(Scope.FST_UNKNOWN, "", Type.UNKNOWN, null),
	};
	
	public static void parseFibersInfo(byte[] info, int size) {
		Version = 0;
		Info = null;
		char[] stringBuilder = new char[size];
		for(int i = 0;i < size;i++){
			stringBuilder[i] = (char) info[i];
		}
		String response = new String(stringBuilder);
		StringTokenizer st = new StringTokenizer(response, ",");
		int index = 0;
		// Tokens are counted from 1. Token 2 loses its "id=" text and is looked up. Token 6 is
		// parsed as an int from its eleventh character on, which throws if it is shorter than 10
		// characters or not numeric. If there are fewer than 2 tokens, Info stays null.
		while(st.hasMoreTokens()) {
			String temp = st.nextToken();
			index++;
			switch(index){
			case 2:
				temp = temp.replace("id=", "");
				Info = findScopeInfo(temp); 
				break;
			case 6:
				Version = Integer.parseInt(temp.substring(10));
				break;
			}
		}
	}
	
	public static boolean parseFibersInfo(String vid, String pid) {
		Version = 0;
		// For example vid "2aad" and pid "6503" give "(Vendor=2aad Product=6503)", which matches a
		// DI2000 entry.
		String id = "(Vendor=" + vid + " Product=" + pid + ")";
		Log.e("Fiberscope",id);
		Info = findScopeInfo(id);
		if(Info!=null){
			Log.e("InfoParser","Info="+Info.id);
		}

		// findScopeInfo never returns null, so this always returns true.
		if(Info != null)
			return true;
		else
			return false;
	}

	/**
	 * Linear search where the first equal id wins; the FST_UNKNOWN entry matches only an empty id.
	 */
	private static ScopeInfo findScopeInfo(String id) {
		for(ScopeInfo info : scopeInfoArray)
			if(info.id.equals(id)) {
				return info;
			}
		// unknown ids fall back to the first DI2000 entry
		return scopeInfoArray[10];
	}
}
