package com.syvovel.teamx.Storysaver;

/**
 * Path of one status file and whether it was classed as a video.
 */
public class StatusItem {
    private String path;
    private Boolean video;

    public StatusItem(String path, Boolean video) {
        this.path = path;
        this.video = video;
    }

    public String getPath() {
        return path;
    }

    public Boolean getVideo() {
        return video;
    }
}
