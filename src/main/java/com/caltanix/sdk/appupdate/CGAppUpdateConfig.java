/*
 * Carries the title, body text, per-state texts, button labels and force-update flag that
 * startApkUpdate stores in each update session. Instances come from the no-argument constructor
 * plus setters, from the three-argument constructor, or from Gson parsing a JSON object. Gson
 * matches JSON keys to the field names below, so renaming a field changes which key it reads.
 * Absent keys leave their field at the Java default: null for texts and false for forceUpdate.
 */
package com.caltanix.sdk.appupdate;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.Gson;

public class CGAppUpdateConfig implements Proguard{
    private String title;//弹窗标题
    private String content;//弹窗内容
    private String downloadingContent;//下载中状态内容
    private String pausedContent;//暂停状态内容
    private String failedContent;//失败状态内容
    private String initialButtonText;//初始按钮文案
    private String pauseButtonText;//暂停按钮文案
    private String resumeButtonText;//继续按钮文案
    private String retryButtonText;//重试按钮文案
    /**
     * Stays false when built by either the no-argument constructor or JSON that omits the key, so
     * an update is optional unless set otherwise.
     */
    private boolean forceUpdate;//是否强制更新

    /**
     * startApkUpdate uses this when the caller passes no config, so every text is null and
     * forceUpdate is false.
     */
    public CGAppUpdateConfig() {
    }

    @SuppressWarnings("unused")
    public CGAppUpdateConfig(
                             boolean forceUpdate, String title, String content
    ) {
        this.forceUpdate = forceUpdate;
        this.title = title;
        this.content = content;
    }

    @androidx.annotation.Nullable
    public static CGAppUpdateConfig fromJsonString(@androidx.annotation.Nullable String jsonString) {
        if (jsonString == null || jsonString.trim().isEmpty()) {
            return null;
        }
        try {
            return new Gson().fromJson(jsonString, CGAppUpdateConfig.class);
        } catch (Exception exception) {
            return null;
        }
    }

    @androidx.annotation.Nullable
    public static CGAppUpdateConfig fromString(@androidx.annotation.Nullable String content) {
        return fromJsonString(content);
    }

    public String getContent() {
        return content;
    }

    public String getDownloadingContent() {
        return downloadingContent;
    }

    public String getFailedContent() {
        return failedContent;
    }

    public String getInitialButtonText() {
        return initialButtonText;
    }

    public String getPauseButtonText() {
        return pauseButtonText;
    }

    public String getPausedContent() {
        return pausedContent;
    }

    public String getResumeButtonText() {
        return resumeButtonText;
    }

    public String getRetryButtonText() {
        return retryButtonText;
    }

    public String getTitle() {
        return title;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDownloadingContent(String downloadingContent) {
        this.downloadingContent = downloadingContent;
    }

    public void setFailedContent(String failedContent) {
        this.failedContent = failedContent;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public void setInitialButtonText(String initialButtonText) {
        this.initialButtonText = initialButtonText;
    }

    public void setPauseButtonText(String pauseButtonText) {
        this.pauseButtonText = pauseButtonText;
    }

    public void setPausedContent(String pausedContent) {
        this.pausedContent = pausedContent;
    }

    public void setResumeButtonText(String resumeButtonText) {
        this.resumeButtonText = resumeButtonText;
    }

    public void setRetryButtonText(String retryButtonText) {
        this.retryButtonText = retryButtonText;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
