// Stand-in for the uni-app runtime's native module base class (the runtime is a host program that
// no registry serves).
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    /** The page's runtime instance; set by the runtime when it creates the module. */
    public UniSDKInstance mUniSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
