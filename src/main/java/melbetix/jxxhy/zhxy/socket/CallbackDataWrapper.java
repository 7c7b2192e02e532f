package melbetix.jxxhy.zhxy.socket;

/**
 * A callback with the data to hand to it, carried in a Message to the main-thread handler.
 */
public class CallbackDataWrapper {
    private final ICallback callback;
    private final Object data;

    public CallbackDataWrapper(ICallback callback, Object data) {
        this.callback = callback;
        this.data = data;
    }

    public ICallback getCallback() {
        return callback;
    }

    public Object getData() {
        return data;
    }
}
