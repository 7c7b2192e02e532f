package melbetix.jxxhy.zhxy.socket;

/**
 * A pending socket request with the callback to tell when it times out.
 */
public class CallbackWrapper {
    private final IWsCallback tempCallback;
    private final Request request;

    public CallbackWrapper(IWsCallback tempCallback, Request request) {
        this.tempCallback = tempCallback;
        this.request = request;
    }

    public IWsCallback getTempCallback() {
        return tempCallback;
    }

    public Request getRequest() {
        return request;
    }
}
