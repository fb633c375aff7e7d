/*
 * Retrofit converter for the plain JSON replies {code,msg,data}: a code other than
 * ApiErrorCode.SUCCESS becomes an ApiException, otherwise Gson builds the declared type. Request
 * bodies are already RequestBody and pass through Retrofit's built-in converter.
 */
package com.obbetia.ApartmentLock.http;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

public class MyGsonConverterFactory extends Converter.Factory {
    private final Gson gson = new Gson();

    public static MyGsonConverterFactory create() {
        return new MyGsonConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        final TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody value) throws IOException {
                try {
                    JsonObject json = JsonParser.parseString(value.string()).getAsJsonObject();
                    JsonElement code = json.get("code");
                    if (code == null || code.isJsonNull() || code.getAsInt() != ApiErrorCode.SUCCESS) {
                        JsonElement msg = json.get("msg");
                        throw new ApiException(code == null || code.isJsonNull() ? ApiErrorCode.SYSTEM_ERROR : code.getAsInt(),
                                msg == null || msg.isJsonNull() ? null : msg.getAsString());
                    }
                    return adapter.fromJsonTree(json);
                } finally {
                    value.close();
                }
            }
        };
    }
}
