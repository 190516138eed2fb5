/*
 * A lazily created singleton. Once init gets a context, it registers one connectivity receiver on
 * the application context and forwards each broadcast to every registered provider. Providers can
 * be added or removed at any time. The copy-on-write list lets the receiver loop over a snapshot
 * while registrations change.
 */
package analysis.firebase.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the connectivity and tells every registered DeviceIdProvider when it changes.
 */
public class FirebaseStore {

    private static FirebaseStore sInstance;

    private final List<DeviceIdProvider> providers = new CopyOnWriteArrayList<>();
    private boolean initialized;

    public static synchronized FirebaseStore getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseStore();
        }
        return sInstance;
    }

    public synchronized void init(Context context) {
        // A second init, or a null context, returns early, so repeated calls register no further
        // receiver.
        if (initialized || context == null) {
            return;
        }
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
                // available comes from the active network, read fresh on each broadcast.
                boolean available = info != null && info.isConnected();
                // reachable is the inverse of the broadcast's no-connectivity extra and counts as
                // true when the extra is absent.
                boolean reachable = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                for (DeviceIdProvider provider : providers) {
                    provider.onNetworkChanged(available, reachable);
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void register(DeviceIdProvider provider) {
        // A null or already registered provider is ignored.
        if (provider != null && !providers.contains(provider)) {
            providers.add(provider);
        }
    }

    public void unregister(DeviceIdProvider provider) {
        providers.remove(provider);
    }
}
