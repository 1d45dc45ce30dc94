/*
 * Plain record that pairs a scope model with the id string used to match it, its Type family and a
 * two-number size. All fields are public and mutable, and several Scope values map to one Type.
 */
package com.selnovio.fiberscope.helpers;

import android.util.Pair;

public class ScopeInfo {
	public enum Scope{
		FST_LIGTEL,
		FST_LIGTEL_CHN_JDSU,
		FST_LIGTEL_CHN_200,
		FST_ODM_VIS400D,
		FST_UVC_JDSU,
		FST_ANRITSU,
		FST_LIGHTEL_2MP,
		FST_ANRITSU_NEW,
		FST_ANRITSU_VIDEO_BUILTIN,
		FST_ANRITSU_ANALYSIS_BUILTIN,
		FST_LIGTEL_DI2000,
		FST_UNKNOWN
	}
	public enum Type{
		LIGTEL,
		LIGTEL_CHN_JDSU,
		LIGTEL_CHN_200,
		ODM_VIS400D,
		UVC_JDSU,
		ANRITSU,
		LIGTEL_DI2000,
		UNKNOWN
	}
	public Scope scope;
	public String id;
	public Type type;
	/**
	 * Holds 320,240 or 640,480 in the lookup table; null for the unknown entry.
	 */
	public Pair<Integer, Integer> size;
	
	public ScopeInfo(Scope scope, String id, Type type, Pair<Integer, Integer> size) {
		this.scope = scope;
		this.id = id;
		this.type = type;
		this.size = size;
	}
}
