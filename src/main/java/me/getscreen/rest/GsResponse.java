package me.getscreen.rest;

/**
 * getscreen.me API response: HTTP status code and data
 */
public class GsResponse<T> {

    private final int statusCode;
    private final T data;

    public GsResponse(int statusCode, T data) {
        this.statusCode = statusCode;
        this.data = data;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public T getData() {
        return data;
    }
}
