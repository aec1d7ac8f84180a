// Stand-in for Play Core's ReviewManagerFactory: makes the stand-in ReviewManager, whose review
// flow completes successfully at once.
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
