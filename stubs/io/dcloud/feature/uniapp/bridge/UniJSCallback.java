// Stand-in for the uni-app runtime's callback to the page (the runtime is a host program that no
// registry serves).
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Hands data back to the page's callback. */
    void invoke(Object data);
}
