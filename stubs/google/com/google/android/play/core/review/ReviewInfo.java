// Stand-in for Play Core's ReviewInfo: the token ReviewManager.requestReviewFlow gives and
// launchReviewFlow takes back. The stand-in's carries nothing.
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {
    }
}
