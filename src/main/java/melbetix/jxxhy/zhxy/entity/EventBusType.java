package melbetix.jxxhy.zhxy.entity;

/**
 * EventBus event that names what changed by its tag, e.g. "CHATMESSAGE" or "CONVERSATIONS".
 */
public class EventBusType {
    private String tag;

    public EventBusType(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
