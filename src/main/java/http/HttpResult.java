package http;

/** The body and status code of one HTTP request (code 11 when it failed before a reply). */
public final class HttpResult {
    public final Object body;
    public final int code;

    public HttpResult(Object body, int code) {
        this.body = body;
        this.code = code;
    }
}
