package melbetix.jxxhy.zhxy.entity;

import java.io.Serializable;

/**
 * The "filers" object of a chat record: the attachment (image, voice, video or file) of a message.
 * Serializable because it rides inside a ChatMessage extra.
 */
public class Filers implements Serializable {
    private String thumbpath;
    private String fileext;
    private String filename;
    private String filepath;
    private long voiceTime;
    private String filesizecn;

    public String getThumbpath() {
        return thumbpath;
    }

    public String getFileext() {
        return fileext;
    }

    public String getFilename() {
        return filename;
    }

    public String getFilepath() {
        return filepath;
    }

    public long getVoiceTime() {
        return voiceTime;
    }

    public String getFilesizecn() {
        return filesizecn;
    }
}
