package com.selnovio.filesystem.cloudapi;

import android.util.Base64;

import com.squareup.okhttp.OkHttpClient;

import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

/**
 * The HTTP client and credentials encoding shared by the requests of OkHttpService.
 */
class OkHttpHelper {
    private static final long TIMEOUT_SECONDS = 30;

    private final OkHttpClient okHttpClient;

    OkHttpHelper() {
        okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /**
     * The token of HTTP basic authentication: base64 of "login:password".
     */
    String convertLoginToToken(String login, String password) {
        byte[] credentials = (login + ":" + password).getBytes(Charset.forName("UTF-8"));
        return Base64.encodeToString(credentials, Base64.NO_WRAP);
    }
}
