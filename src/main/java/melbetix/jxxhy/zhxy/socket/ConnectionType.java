package melbetix.jxxhy.zhxy.socket;

/**
 * The control words of the socket protocol. The app sends them in a frame's "atype" (CONNECT to
 * authorise, GETONLINE as auth check and heartbeat); the server answers GETONLINE, or OFFONLINE
 * to drop the link, in the frame's "type".
 */
public enum ConnectionType {
    CONNECT("connect"),
    GETONLINE("getonline"),
    OFFONLINE("offonline");

    private final String msg;

    ConnectionType(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
