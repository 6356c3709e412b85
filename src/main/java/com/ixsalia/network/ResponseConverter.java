/*
 * Retrofit converter factory that returns the raw response text for String methods and wraps it in
 * ResponseData for ResponseData methods.
 */
package com.ixsalia.network;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * 返回类型为 String 的接口直接取返回的原文, 返回类型为 {@link ResponseData} 的接口把原文包在里面,
 * 其他类型交给后面的 Gson 转换
 */
public class ResponseConverter extends Converter.Factory {

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (type == String.class) {
            return (Converter<ResponseBody, String>) ResponseBody::string;
        }
        if (type == ResponseData.class) {
            return (Converter<ResponseBody, ResponseData>) body -> new ResponseData(body.string());
        }
        // Returning null makes Retrofit ask the next registered converter factory for this type.
        return null;
    }
}
