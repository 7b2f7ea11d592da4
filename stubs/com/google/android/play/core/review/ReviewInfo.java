package com.google.android.play.core.review;

/** Stand-in for Play In-App Review's review info (see review.InAppReviewManager). */
public class ReviewInfo {

    private final String packageName;

    public ReviewInfo(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
