package com.google.android.play.core.review;

import android.content.Context;

import review.InAppReviewManager;

/** Stand-in for Play In-App Review's manager factory, under the name the SDK calls (see review.InAppReviewManager). */
public class a_2 {

    public static InAppReviewManager a(Context context) {
        return new InAppReviewManager(context);
    }
}
