package app.labelcheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Woken when the app is updated in place: sets the small notification icon used by UpdateCheck,
 *  then hands over to UpdateCheck.afterReplaced. */
public class UpdateReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent intent) {
        // Only the own-package-replaced broadcast is acted on. A null intent or any other action
        // returns at once.
        if (intent == null || !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        // This is assigned before afterReplaced, so anything posted from there uses this icon.
        UpdateCheck.SMALL_ICON = R.drawable.ic_bell;
        UpdateCheck.afterReplaced(c);
    }
}
