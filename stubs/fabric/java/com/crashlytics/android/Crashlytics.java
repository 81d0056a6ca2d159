// Plain stand-in for the Crashlytics crash reporter, which is not served here: it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
