/*
 * Base callback for cloud requests, reporting failure by request id and error code.
 */
package com.selnovio.filesystem.cloudapi.callback;

public interface CloudCallback {
	void onFailure(int requesrId, int errorCode);
}
