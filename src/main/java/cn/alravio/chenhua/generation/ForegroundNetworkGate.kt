/*
 * Routes the process's traffic through a network that reports internet capability before network
 * work starts, and undoes that afterwards. prepare uses the active network if it qualifies.
 * Otherwise it files a network request and waits up to 5 s, then binds the process and tells
 * JsonHttpClient to prefer that network under the gate's label. release clears both bindings.
 * Failures are logged, not thrown, so prepare can return without binding and work continues on
 * default routing. Because binding is process-wide, each prepare should be matched by a release.
 */
package cn.alravio.chenhua.generation

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

internal class ForegroundNetworkGate(
    context: Context,
    private val label: String,
) {
    private val appContext = context.applicationContext

    fun prepare(operationName: String) {
        val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (connectivityManager == null) {
            Log.w(TAG, "$label network gate unavailable operation=$operationName")
            return
        }

        val activeNetwork = connectivityManager.activeNetwork
        // Fast path: an active network with internet capability is bound at once, with no request
        // or wait.
        if (activeNetwork != null && hasInternet(connectivityManager, activeNetwork)) {
            bindProcess(connectivityManager, activeNetwork, "$operationName:active")
            return
        }

        // compareAndSet keeps the first qualifying network. Later callbacks only count down a
        // latch that is already released, which has no effect.
        val available = AtomicReference<Network?>(null)
        val latch = CountDownLatch(1)
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // Both callbacks are handled because internet capability may be reported through
        // onCapabilitiesChanged rather than onAvailable.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                if (hasInternet(connectivityManager, network)) {
                    available.compareAndSet(null, network)
                    latch.countDown()
                }
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities,
            ) {
                if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    available.compareAndSet(null, network)
                    latch.countDown()
                }
            }
        }

        try {
            connectivityManager.requestNetwork(request, callback)
            // The await result is ignored; on timeout, control falls through to the check below,
            // which decides whether anything can be bound.
            latch.await(NETWORK_WAIT_MS, TimeUnit.MILLISECONDS)
        } catch (error: Exception) {
            Log.w(TAG, "$label network request failed operation=$operationName error=${error.message}")
        } finally {
            // The callback is always unregistered, so the request does not keep holding a network
            // after prepare returns.
            try {
                connectivityManager.unregisterNetworkCallback(callback)
            } catch (_: Exception) {
                // Ignored: the callback may not have been registered.
            }
        }

        // If no callback fired, the active network is checked again, since one may have come up
        // during the wait.
        val network = available.get() ?: connectivityManager.activeNetwork
        if (network == null || !hasInternet(connectivityManager, network)) {
            Log.w(TAG, "$label network not ready operation=$operationName")
            return
        }

        bindProcess(connectivityManager, network, "$operationName:requested")
    }

    fun release() {
        val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        try {
            // Passing null removes the process binding set by bindProcess.
            connectivityManager.bindProcessToNetwork(null)
            JsonHttpClient.clearPreferredNetwork(label)
            Log.d(TAG, "$label network unbound")
        } catch (error: Exception) {
            Log.w(TAG, "$label network unbind failed: ${error.message}")
        }
    }

    private fun bindProcess(connectivityManager: ConnectivityManager, network: Network, reason: String) {
        try {
            connectivityManager.bindProcessToNetwork(network)
            JsonHttpClient.preferNetwork(network, "$label:$reason")
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            // Validation is only logged; the network is bound whether or not it is validated.
            val validated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
            Log.d(TAG, "$label network bound reason=$reason validated=$validated network=$network")
        } catch (error: Exception) {
            Log.w(TAG, "$label network bind failed reason=$reason error=${error.message}")
        }
    }

    private fun hasInternet(connectivityManager: ConnectivityManager, network: Network): Boolean {
        // Null capabilities, as for a network that has gone away, count as having no internet.
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private companion object {
        const val TAG = "MorningTalk"
        const val NETWORK_WAIT_MS = 5000L
    }
}
