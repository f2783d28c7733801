// Stand-in for the uni-app runtime, which no registry serves: the host's entry activity, here a plain Activity.
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
