// Stand-in for the vendor analytics service's event parameter map (not available here): the
// tracker stand-in sends nothing, so the parameters are not kept.
package com.syteza.xlog.sdk;

public class ParamMap {
    public void put(int index, String key, String value) {
    }
}
