// Stand-in for the uni-app runtime's page activity (the runtime is a host program that no registry
// serves). A plain activity that holds the page's runtime instance and hands it the permission
// results, as the real runtime does for its native modules.
package io.dcloud;

import android.app.Activity;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class PandoraEntryActivity extends Activity {
    private UniSDKInstance uniSDKInstance;

    public UniSDKInstance getUniSDKInstance() {
        if (uniSDKInstance == null) uniSDKInstance = new UniSDKInstance(this);
        return uniSDKInstance;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (uniSDKInstance != null) uniSDKInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
