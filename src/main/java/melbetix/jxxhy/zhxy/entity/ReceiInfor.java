package melbetix.jxxhy.zhxy.entity;

/**
 * The "receinfor" object of a chat record: the other side of the chat (a user, or a group with
 * its gid), its name, avatar and chat type.
 */
public class ReceiInfor {
    private String name;
    private int gid;
    private String face;
    private String type;

    public String getName() {
        return name;
    }

    public int getGid() {
        return gid;
    }

    public String getFace() {
        return face;
    }

    public String getType() {
        return type;
    }
}
