/* Stand-in for the Baidu Location SDK's BDLocationListener (a location service), not the real SDK:
 * receives each position that LocationClient reports. */
package com.baidu.location;

public interface BDLocationListener {

    /** Called on the main thread with each reported position. */
    void onReceiveLocation(BDLocation location);
}
