// Stand-in for the Baidu location SDK (com.baidu.location.LocationClient), which is not served:
// a device with no fix. start() answers the listener at once with the fix a test has set in
// LocationClient.fix, or else with a location without a fix. Called members only.
package com.baidu.location;

import android.content.Context;

public class LocationClient {

    // Test hook: the fix the next start() reports (null = no fix)
    public static BDLocation fix;

    private BDLocationListener listener;

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        this.listener = listener;
    }

    public void setLocOption(LocationClientOption option) {
    }

    public void start() {
        listener.onReceiveLocation(fix != null ? fix : new BDLocation());
    }

    /**
     * Does nothing here; the SDK's client stops requesting fixes.
     */
    public void stop() {
    }
}
