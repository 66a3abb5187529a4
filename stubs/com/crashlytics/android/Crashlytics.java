// Stand-in for Crashlytics (com.crashlytics.android; not served by any public registry): the crash-reporting
// kit handed to Fabric.with; it reports nothing, no network.
package com.crashlytics.android;

public class Crashlytics {
}
