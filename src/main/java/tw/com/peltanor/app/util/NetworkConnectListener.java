/*
 * Registers a connectivity receiver when bound and removes it when unbound, so warnings appear
 * only while a client holds the binding. The returned Binder carries no methods; binding only ties
 * the receiver's lifetime to the client.
 */
package tw.com.peltanor.app.util;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import common.NetworkUtils;

import tw.com.peltanor.ecom.R;

// Bound by MainActivity; while bound, tells the user when the connection drops.
public class NetworkConnectListener extends Service {

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every connectivity broadcast is checked, but only a lost connection shows the toast;
            // regaining the connection stays silent.
            if (!new NetworkUtils().isConnected(context)) {
                Toast.makeText(context, R.string.err_network, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        return new Binder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        unregisterReceiver(receiver);
        return false;
    }
}
