/*
 * Stand-in for Play Core's in-app review (see ReviewManager): what a review request hands on.
 */
package com.google.android.play.core.review;

public class ReviewInfo {
}
