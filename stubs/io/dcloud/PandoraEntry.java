// Stand-in for the uni-app runtime's launcher activity (the runtime is a host program that no
// registry serves). A plain activity, so that the app's own launcher code runs on it.
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
