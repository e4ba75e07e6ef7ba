/*
 * Drives MainActivity under Robolectric from the Android side. It sets the network state through
 * the shadow connectivity manager, launches the activity through a controller and flushes the main
 * looper, and finds the activity's WebView in the view tree. It also builds WebResourceRequest
 * objects to feed to the app's web clients. Tests call setOnline before start when the launch
 * itself must see a given network state.
 */
package com.example.coachna

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

// Helpers that play Android's part: the network, the start of the activity, the WebView engine.

const val LOGIN_URL = "https://portal.example/login?mode=app"

fun connectivity(): ConnectivityManager =
    RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!

/**
 * The active network always reports Wi-Fi transport, and only the online case adds the internet
 * capability, so offline means a connected network without internet rather than no network at all.
 */
fun setOnline(online: Boolean) {
    val cm = connectivity()
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/**
 * setup() runs the activity through create, start and resume, and idling the main looper then runs
 * anything those steps posted, so callers see the loaded page and any request already made. A null
 * intent launches with no deep link.
 */
fun start(intent: Intent? = null): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    shadowOf(Looper.getMainLooper()).idle()
    return controller
}

// Started, with the start's permission request taken off the started activities
fun startQuiet(): MainActivity = start().get().also { shadowOf(it).clearNextStartedActivities() }

/**
 * Throws if the view tree holds no WebView.
 */
fun webViewOf(activity: MainActivity): WebView = findWebView(activity.window.decorView)!!

/**
 * Walks the view tree depth-first and returns the first WebView it meets, or null.
 */
private fun findWebView(view: View): WebView? = when (view) {
    is WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
    else -> null
}

/**
 * Only the URL and the main-frame flag vary: the request always claims a GET with a user gesture,
 * no redirect and no headers.
 */
fun request(url: String, mainFrame: Boolean = true): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
