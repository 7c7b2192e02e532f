package melbetix.jxxhy.zhxy.entity;

import java.io.Serializable;

/**
 * The chat partner handed to ChatMainActivity (and through notifications) in the "user" extra:
 * a user id or a group id, with its display name, avatar and chat type ("user" or "group").
 */
public class User implements Serializable {
    private String userId;
    private String name;
    private String headImageUrl;
    private String chat_type;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHeadImageUrl(String headImageUrl) {
        this.headImageUrl = headImageUrl;
    }

    public String getChat_type() {
        return chat_type;
    }

    public void setChat_type(String chat_type) {
        this.chat_type = chat_type;
    }
}
