// Stand-in for the analytics library's install-referrer (campaign) receiver: no analytics
// service here; it takes the referrer from the broadcast and logs it.
package analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AnalyticsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("AnalyticsReceiver", "referrer: " + intent.getStringExtra("referrer"));
    }
}
