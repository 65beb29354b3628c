/*
 * Immutable JSON envelope pairing a status code with a payload; the constructor is private, so
 * instances come only from the success factories, which always set 200.
 */
package com.fentanix.core.web;

/**
 * 接口统一返回的 JSON 结构：状态码与数据
 */
public class ResponseResult<T> {

    public static final int SUCCESS = 200;

    private final int code;

    private final T data;

    private ResponseResult(int code, T data) {
        this.code = code;
        this.data = data;
    }

    public static <T> ResponseResult<T> success(T data) {
        return new ResponseResult<>(SUCCESS, data);
    }

    public static <T> ResponseResult<T> success() {
        // The no-argument form carries null data, for answers with nothing to return.
        return success(null);
    }

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
