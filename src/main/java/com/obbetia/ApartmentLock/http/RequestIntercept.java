/*
 * Encrypts or signs every outgoing OkHttp call and picks up renewed tokens from responses.
 * intercept first copies the stored access and refresh tokens into the headers, then branches on
 * the method. POST and PUT bodies are encrypted with HttpCrypto and resent as JSON, DELETE gets a
 * "sign" query parameter made from the encrypted URL path, and other methods are only rebuilt with
 * the new headers. After the chain proceeds, the whole response body is buffered and a copy of it
 * is logged, and any access_token response header is handed to MainUtil.
 */
package com.obbetia.ApartmentLock.http;

import android.text.TextUtils;
import android.util.Log;

import com.obbetia.ApartmentLock.main.MainUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONObject;

public class RequestIntercept implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Request.Builder requestBuilder = originalRequest.newBuilder();
        injectHeaderToken(requestBuilder, originalRequest);
        String postBodyString = null;
        // POST and PUT share one path: the body is replaced by {"param": <encrypted text>} with a
        // JSON UTF-8 type, and the builder, which already holds the token headers, becomes the new
        // request.
        if (TextUtils.equals(originalRequest.method(), "POST")) { // POST请求
            postBodyString = requestbodyEncrypt(originalRequest.body()); // 拿到加密过后的请求body string
            if (postBodyString != null) {
                // 新的请求body
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), postBodyString);
                // 新的请求
                requestBuilder.post(body);
                originalRequest = requestBuilder.build();

                System.out.println("-------POST------" + originalRequest.url().toString());
            }

        } else if (TextUtils.equals(originalRequest.method(), "PUT")) { // PUT请求
            postBodyString = requestbodyEncrypt(originalRequest.body()); // 拿到加密过后的请求body string
            if (postBodyString != null) {
                // 新的请求body
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), postBodyString);
                // 新的请求
                requestBuilder.put(body);
                originalRequest = requestBuilder.build();

                System.out.println("-------PUT------" + originalRequest.url().toString());
            }

        } else if (TextUtils.equals(originalRequest.method(), "DELETE")) { // DELETE请求
            // DELETE has no body, so the URL path from "v1" onward is encrypted instead and
            // appended as a sign query parameter; urlEncrypt returns null only for a null URL.
            postBodyString = urlEncrypt(originalRequest.url()); // 加密过后url string
            if (postBodyString != null) { // 注入新参数
                Map<String, String> UrlParams = new HashMap<String, String>();
                UrlParams.put("sign", postBodyString);
                originalRequest = injectParamsIntoUrl(originalRequest.url().newBuilder(), requestBuilder, UrlParams);

                System.out.println("------DELETE-----" + originalRequest.url().toString());
            }

        } else { // GET请求
            originalRequest = requestBuilder.build(); // 新的请求

            System.out.println("-------GET------" + originalRequest.url().toString());
        }

        // 拿到服务器的响应response
        Response originalResponse = chain.proceed(originalRequest);
        ResponseBody responseBody = originalResponse.body();
        BufferedSource source = responseBody.source();
        // Asking for Long.MAX_VALUE bytes loads the whole body into the source's buffer, so it can
        // be copied before the caller reads it.
        source.request(Long.MAX_VALUE); // request the entire body.
        Buffer buffer = source.buffer();

        // clone the buffer so the original body stays readable
        Buffer clonedBuffer = buffer.clone();
        String bodyString = parseContent(responseBody, clonedBuffer);
        Log.w("ApiManager", "解析服务器返回结果：" + bodyString);

        // Any response carrying an access_token header, whatever its status, passes it to
        // MainUtil.refreshAccessToken; injectHeaderToken reads MainUtil.getAccessToken again on
        // every call.
        String access_token  = originalResponse.header("access_token");
        if (access_token != null) {
            MainUtil.refreshAccessToken(access_token);
        }

        return originalResponse;
    }

    /*
     * 加密请求Body
     */
    private String requestbodyEncrypt(RequestBody requestBody) {
        // Returns null only when there is no body; otherwise the encrypted UTF-8 text becomes the
        // "param" member, so {"a":1} turns into {"param":"<cipher of {"a":1}>"}.
        Map<String, String> requestMap;
        String requestParam = null;
        if (requestBody != null) {
            String requestBodyString = bodyToString(requestBody); // 对RequestBody进行转换
            requestParam = HttpCrypto.encrypt(requestBodyString); // 加密请求参数
            // to json body
            requestMap = new HashMap<String, String>();
            requestMap.put("param", requestParam);
            requestParam = new JSONObject(requestMap).toString();
        }
        return requestParam;
    }

    /*
     * RequestBody to String
     */
    private String bodyToString(final RequestBody request){
        // A null body gives the empty string and a write failure gives the literal fallback text;
        // either is then encrypted by the caller like a real body.
        try {
            final RequestBody copy = request;
            final Buffer buffer = new Buffer();
            if(copy != null)
                copy.writeTo(buffer);
            else
                return "";
            return buffer.readUtf8();
        }
        catch (final IOException e) {
            return "did not work";
        }
    }

    /*
     * 加密URL
     */
    private String urlEncrypt(HttpUrl httpUrl) {
        String sea = null;
        if (httpUrl != null) {
            String urlString = httpUrl.toString(); // 对请求url进行转换
            urlString = subUrl(urlString);
            sea = HttpCrypto.encrypt(urlString); // 加密url
        }
        return sea;
    }

    /*
     * sub url from /v1
     */
    private String subUrl(String url) {
        String newUrl = "v1";
        String[] arrays = url.split("v1");
        if (arrays.length > 1) {
            for (int i = 1; i < arrays.length; i++) {
                newUrl += arrays[i];
            }
        }
        return newUrl;
    }

    /*
     * 给Request添加加密后的参数
     */
    private Request injectParamsIntoUrl(HttpUrl.Builder httpUrlBuilder
            , Request.Builder requestBuilder
            , Map<String, String> paramsMap) {
        // An empty map leaves both builders untouched and returns null, so callers must pass at
        // least one entry.
        Request request = null;
        if (paramsMap.size() > 0) {
            Iterator iterator = paramsMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
                httpUrlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
            requestBuilder.url(httpUrlBuilder.build());
            request = requestBuilder.build();
        }
        return request;
    }

    /*
     * 注入token
     */
    private void injectHeaderToken(Request.Builder requestBuilder, Request originalRequest) {
        // Tokens are appended with add onto the request's own headers, so an existing header of
        // the same name is kept as well; a missing token is sent as an empty value rather than
        // left out.
        Headers.Builder headersBuilder = originalRequest.headers().newBuilder();
        if (MainUtil.getAccessToken() == null) {
            headersBuilder.add("access_token", "");
        } else {
            headersBuilder.add("access_token", MainUtil.getAccessToken());
        }
        if (MainUtil.getRefreshToken() == null) {
            headersBuilder.add("refresh_token", "");
        } else {
            headersBuilder.add("refresh_token", MainUtil.getRefreshToken());
        }
        requestBuilder.headers(headersBuilder.build());
    }

    private String parseContent(ResponseBody responseBody, Buffer clone_buffer) {
        // Uses the charset named in the response Content-Type, or UTF-8 when the type or its
        // charset parameter is absent.
        Charset utf8 = Charset.forName("UTF-8"); // since utf8 is default
        MediaType contentType = responseBody.contentType();
        if (contentType != null) {
            utf8 = contentType.charset(utf8);
        }
        String bodyString = clone_buffer.readString(utf8);
        return bodyString;
    }
}
