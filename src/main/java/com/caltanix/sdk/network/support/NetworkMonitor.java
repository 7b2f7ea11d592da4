/*
 * Keeps a process-wide view of whether the device's default network offers internet access and
 * over which transport. register obtains the ConnectivityManager and installs a default-network
 * callback. Every callback event, and the broadcast receiver when it gets a connectivity
 * broadcast, calls refreshState. refreshState reads the active network's capabilities and passes
 * the result to applyState, which updates the shared fields that isConnected reads.
 */
package com.caltanix.sdk.network.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.concurrent.atomic.AtomicBoolean;

public final class NetworkMonitor {
    public enum ConnectionType {
        wifi,
        cellular,
        ethernet,
        unknown,
    }

    private static final NetworkMonitor instance = new NetworkMonitor();

    /**
     * Starts true, so callers see a connected device before register has run or when no
     * ConnectivityManager could be obtained.
     */
    private final AtomicBoolean connected = new AtomicBoolean(true);
    private volatile ConnectionType connectionType = ConnectionType.unknown;
    /**
     * Snapshot that applyState compares against; its defaults match the public fields, so a first
     * reading of (true, unknown) changes nothing.
     */
    private volatile boolean lastConnected = true;
    private volatile ConnectionType lastConnectionType = ConnectionType.unknown;
    /**
     * Set only inside the synchronized block of register, after the callback is installed, so a
     * failed attempt leaves it false and a later call can try again.
     */
    private volatile boolean registered;

    private Context appContext;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Re-reads state on the CONNECTIVITY_ACTION broadcast; any other intent is ignored.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                refreshState();
            }
        }
    };

    public static NetworkMonitor getInstance() {
        return instance;
    }

    private static class NetworkState {
        final boolean connected;
        final ConnectionType type;

        NetworkState(boolean connected, ConnectionType type) {
            this.connected = connected;
            this.type = type;
        }

        static NetworkState disconnected() {
            return new NetworkState(false, ConnectionType.unknown);
        }
    }

    private NetworkMonitor() {
    }

    /**
     * Returns disconnected until register has stored a ConnectivityManager.
     */
    private NetworkState readState() {
        if (connectivityManager == null) {
            return NetworkState.disconnected();
        }
        return readActiveNetworkState();
    }

    /**
     * Reports connected only when there is an active network whose capabilities include
     * NET_CAPABILITY_INTERNET; a missing network, missing capabilities or no internet capability
     * all map to disconnected with type unknown.
     */
    private NetworkState readActiveNetworkState() {
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return NetworkState.disconnected();
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        if (capabilities == null) {
            return NetworkState.disconnected();
        }
        boolean hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (!hasInternet) {
            return NetworkState.disconnected();
        }
        ConnectionType type = resolveConnectionType(capabilities);
        return new NetworkState(true, type);
    }

    /**
     * Shared entry point for every callback and broadcast; any exception while reading the system
     * service is treated as disconnected instead of being thrown into the callback thread.
     */
    private void refreshState() {
        NetworkState state;
        try {
            state = readState();
        } catch (Exception e) {
            // treat an unreadable state as disconnected
            state = NetworkState.disconnected();
        }
        applyState(state);
    }

    /**
     * Checks transports in a fixed order, so a network reporting both Wi-Fi and cellular
     * transports resolves to wifi; any other transport gives unknown.
     */
    private ConnectionType resolveConnectionType(NetworkCapabilities capabilities) {
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return ConnectionType.wifi;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return ConnectionType.cellular;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return ConnectionType.ethernet;
        }
        return ConnectionType.unknown;
    }

    /**
     * Writes the public fields only when the flag or type differs from the last snapshot; for
     * example, a reading of (false, unknown) after (true, unknown) sets connected to false, while
     * a repeated reading leaves everything untouched.
     */
    private void applyState(NetworkState state) {
        if (state.connected != lastConnected || state.type != lastConnectionType) {
            lastConnected = state.connected;
            lastConnectionType = state.type;
            connected.set(state.connected);
            connectionType = state.type;
        }
    }

    public boolean isConnected() {
        return connected.get();
    }

    /**
     * A null context is ignored. Synchronizing on the instance keeps concurrent calls from
     * installing two callbacks.
     */
    public void register(Context context) {
        if (context == null) {
            return;
        }
        synchronized (this) {
            if (registered) {
                return;
            }
            // Stores the application context, so the singleton does not keep a reference to the
            // caller's activity or other short-lived context.
            appContext = context.getApplicationContext();
            if (connectivityManager == null) {
                connectivityManager =
                        (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            // Without a ConnectivityManager nothing is registered and the monitor keeps its
            // initial connected state.
            if (connectivityManager == null) {
                return;
            }
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    refreshState();
                }

                @Override
                public void onCapabilitiesChanged(
                        Network network,
                        NetworkCapabilities networkCapabilities) {
                    refreshState();
                }

                @Override
                public void onLost(Network network) {
                    refreshState();
                }
            };
            // The default-network callback follows whichever network the system currently uses by
            // default; availability, capability changes and loss all trigger a full re-read
            // instead of relying on the callback arguments.
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
            registered = true;
            // Reads the state at once, so isConnected is accurate without waiting for the first
            // callback.
            refreshState();
        }
    }
}
