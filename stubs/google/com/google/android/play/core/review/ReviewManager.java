// Stand-in for Play Core's ReviewManager. There is no Play Store on these machines: asking for a
// review flow succeeds, and launching it completes at once (no review screen is shown).
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {
    private static final String TAG = "ReviewManager";

    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return Task.completada(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.i(TAG, "launchReviewFlow: " + activity.getLocalClassName());
        return Task.completada(null);
    }
}
