/*
 * A listener that FirebaseStore calls with the new network state on each connectivity broadcast.
 */
package analysis.firebase.store;

/**
 * Told by FirebaseStore when the connectivity changes.
 */
public interface DeviceIdProvider {

    void onNetworkChanged(boolean available, boolean reachable);
}
