package melbetix.jxxhy.zhxy.entity;

/**
 * One entry of the server's userjson/groupjson lists (appinit): a user or group id with its name
 * and avatar.
 */
public class ChatUserEntity {
    private String id;
    private String name;
    private String face;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFace() {
        return face;
    }
}
