package melbetix.jxxhy.zhxy.entity;

/**
 * One item of the message centre's "results" list (msgcenter push list).
 */
public class AppMessage {
    private String waplinkUrl;
    private String sendTime;
    private String title;

    public String getWaplinkUrl() {
        return waplinkUrl;
    }

    public String getSendTime() {
        return sendTime;
    }

    public String getTitle() {
        return title;
    }
}
