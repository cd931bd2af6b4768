package net.evvotec.util

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log

/**
 * Class to detect DigitalLife Server instances.
 */
class DigitalLifeDiscovery(context: Context) {

    private val mNsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private var mDiscoveryListener: NsdManager.DiscoveryListener? = null

    private var mUrls = ""
    private val mUrlsLock = Any()

    /**
     * interface used to notify the listener when the discovery process is finished
     */
    interface DiscoveryListener {
        fun notFound()
        fun found(serverUrl: String)
    }

    /**
     * discover the network for DigitalLife servers during the given time
     */
    @Synchronized
    fun discover(serviceType: String, timeOut: Int, l: DiscoveryListener?) {
        // only one discovery at a time
        if (mDiscoveryListener != null) return
        Log.d(TAG, "starting discovery...")
        synchronized(mUrlsLock) { mUrls = "" }
        try {
            //
            // Found services are resolved with the resolveService() method
            // to get their host and port.
            //
            Log.d(TAG, "starting discovery for " + serviceType)
            mDiscoveryListener = NsdDiscoveryListener()
            // Here we are discovering any service of the given type
            mNsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD,
                    mDiscoveryListener)
            // Blocks the calling thread for timeOut milliseconds while NSD callbacks fill mUrls,
            // and the object lock is held throughout.
            Thread.sleep(timeOut.toLong())
            // Now the host and port of the last resolved service are available in variable mUrls
        } catch (e: InterruptedException) {
            // After an interrupt, the listener is still told about whatever was resolved before
            // the wait ended.
            Log.e(TAG, "Interrupted while waiting for discovery", e)
        } finally {
            // The listener is called on the discovering thread before discovery is stopped.
            val urls = synchronized(mUrlsLock) { mUrls }
            if (l != null) {
                if (urls.length > 0) {
                    l.found(urls)
                } else {
                    l.notFound()
                }
            }
            Log.d(TAG, "stopping discovery for " + serviceType)
            // Reentrant call, since the same lock is already held.
            stopDiscovery()
        }
        Log.d(TAG, "discovery finished.")
    }

    @Synchronized
    private fun stopDiscovery() {
        if (mDiscoveryListener != null) {
            mNsdManager.stopServiceDiscovery(mDiscoveryListener)
            mDiscoveryListener = null
        }
    }

    private inner class NsdDiscoveryListener : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(regType: String) {
            // Called as soon as service discovery begins.
        }

        override fun onServiceFound(service: NsdServiceInfo) {
            Log.d(TAG, "starting to resolve service " + service.serviceName)
            // Each found service gets its own ResolveListener.
            mNsdManager.resolveService(service, ResolveListener())
        }

        override fun onServiceLost(service: NsdServiceInfo) {
            Log.d(TAG, "onServiceLost: " + service.serviceName)
        }

        override fun onDiscoveryStopped(serviceType: String) {
            Log.d(TAG, "discovery stopped")
        }

        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            Log.d(TAG, "discovery start failed: " + errorCode)
            // Clearing the listener here makes stopDiscovery skip stopServiceDiscovery for a
            // discovery that never started, and lets a later discover call run.
            mDiscoveryListener = null
        }

        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
            Log.d(TAG, "discovery stop failed: " + errorCode)
        }
    }

    private inner class ResolveListener : NsdManager.ResolveListener {

        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
            Log.d(TAG,
                    "service resolve failed: name= " + serviceInfo.serviceName + " "
                            + errorCode)
        }

        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
            Log.d(TAG, "service resolved: name= " + serviceInfo.serviceName)
            val port = serviceInfo.port
            val host = serviceInfo.host
            val hostName = host.hostName
            synchronized(mUrlsLock) {
                mUrls = hostName + ":" + port
                Log.d(TAG, "service resolved: URL= " + mUrls)
            }
        }
    }

    companion object {
        // DigitalLife default service type
        const val DNS_SERVICE_TYPE_DIGITALLIFE = "_digitallife._tcp"
        private const val TAG = "DigitalLifeDiscovery"
    }
}
