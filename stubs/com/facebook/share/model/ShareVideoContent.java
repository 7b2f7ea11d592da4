/*
 * Wraps one ShareVideo set via Builder; toString prints its Uri or null.
 */
package com.facebook.share.model;

/**
 * Stand-in for the Facebook SDK's ShareVideoContent: a video to post.
 */
public final class ShareVideoContent extends ShareContent {
    private final ShareVideo video;

    private ShareVideoContent(ShareVideo video) {
        this.video = video;
    }

    public ShareVideo getVideo() {
        return video;
    }

    @Override
    public String toString() {
        return "video " + (video == null ? null : video.getLocalUrl());
    }

    public static final class Builder {
        private ShareVideo video;

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(video);
        }
    }
}
