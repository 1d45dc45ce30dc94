/*
 * Adds a success report with status code, request id and response headers.
 */
package com.selnovio.filesystem.cloudapi.callback;

import java.util.Map;

public interface CloudCallbackStatusAndSendData extends CloudCallback {
	void onSuccess(int statusCode, int requestId, Map<String, String> headerMap);
}
