// Stand-in for Google Analytics' Tracker (play-services-analytics), which does not resolve here: a tracker that records nothing.
package com.google.android.gms.analytics;

public class Tracker {

    Tracker() {
    }
}
