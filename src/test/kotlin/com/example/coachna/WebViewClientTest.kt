/*
 * Exercises the WebViewClient that MainActivity installs by calling its callbacks directly, then
 * checks what the shadow WebView and shadow activity recorded. The offline page is detected
 * through the last loadDataWithBaseURL call, so null means it has not been shown since launch.
 * Tests toggle the network with setOnline between calls, because the client is expected to check
 * connectivity when each callback runs.
 */
package com.example.coachna

import android.content.Intent
import android.provider.Settings
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

// The engine's part is played by calling the app's own WebViewClient as the engine would.
@RunWith(RobolectricTestRunner::class)
class WebViewClientTest {
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var client: WebViewClient

    /**
     * Relaunches a fresh activity, which also resets the shadow recordings the test reads.
     */
    private fun launch() {
        activity = startQuiet()
        webView = webViewOf(activity)
        client = shadowOf(webView).webViewClient
    }

    private fun offlinePage(): ShadowWebView.LoadDataWithBaseURL? = shadowOf(webView).lastLoadDataWithBaseURL

    /**
     * A host-lookup failure, used as the network error for both subresource and main-frame cases.
     */
    private fun error() = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    // Job 2
    @Test
    fun offlinePageRetriesOpensSettingsAndReloadsWhenTheNetworkComesBack() {
        // Launching offline shows the offline page instead of the login page and switches the
        // cache to cache-else-network.
        setOnline(false)
        launch()
        assertTrue(offlinePage()!!.data.contains("You're offline"))
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.settings.cacheMode)
        client.onPageStarted(webView, "about:blank", null) // the engine starts the offline page

        assertTrue(client.shouldOverrideUrlLoading(webView, request("app://settings")))
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        setOnline(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("app://retry")))
        assertEquals(LOGIN_URL, shadowOf(webView).lastLoadedUrl)
        assertEquals(WebSettings.LOAD_DEFAULT, webView.settings.cacheMode)

        setOnline(false)
        // An offline navigation is blocked and the offline page shown, while the client keeps the
        // blocked URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://portal.example/videos")))
        client.onPageStarted(webView, "about:blank", null)
        setOnline(true)
        // When the single registered callback reports a network, the client reloads the remembered
        // URL, not the login page.
        shadowOf(connectivity()).networkCallbacks.single().onAvailable(connectivity().activeNetwork!!)
        assertEquals("https://portal.example/videos", shadowOf(webView).lastLoadedUrl)
    }

    // Job 3
    @Test
    fun linksRouteOutsideToCustomTabsOrStayInTheWebView() {
        setOnline(true)
        launch()
        // Each outside link is paired with the data URI of the VIEW intent it should start.
        val outside = listOf(
            "tel:+15551234" to "tel:+15551234", "mailto:coach@portal.example" to "mailto:coach@portal.example",
            "intent://scan/#Intent;scheme=x;end" to "x://scan/" // an intent: link opens the intent it holds
        )
        for ((url, data) in outside) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(data, started.dataString)
        }
        // Both start pages open in a Custom Tab: a VIEW intent with the URL unchanged, query
        // included, plus a session extra.
        for (url in listOf(activity.AUTH_START + "?p=google", activity.SIGNUP_START)) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)))
            val tab = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, tab.action)
            assertEquals(url, tab.dataString)
            assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
        }

        // Online, a portal link returns false so the WebView loads it itself, and no offline page
        // appears.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://portal.example/home")))
        assertNull(offlinePage())
        setOnline(false)
        // Offline, the same link is consumed, shows the offline page and starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://portal.example/home")))
        assertTrue(offlinePage()!!.data.contains("You're offline"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    // Job 4
    @Test
    fun mainFrameErrorsShowTheOfflinePage() {
        setOnline(true)
        launch()
        val http = WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", emptyMap(), null)
        // Neither a failed subresource nor a main-frame HTTP error while online replaces the page.
        client.onReceivedError(webView, request("https://portal.example/app.js", mainFrame = false), error())
        client.onReceivedHttpError(webView, request("https://portal.example/home"), http)
        assertNull(offlinePage())

        // A network error on the main frame shows the offline page even while online.
        client.onReceivedError(webView, request("https://portal.example/home"), error())
        assertTrue(offlinePage()!!.data.contains("You're offline"))

        // A fresh launch clears the recorded offline page before the offline case.
        launch()
        setOnline(false)
        client.onReceivedHttpError(webView, request("https://portal.example/app.css", mainFrame = false), http)
        assertNull(offlinePage())
        // While offline, a main-frame HTTP error shows the offline page, while the subresource one
        // just before did not.
        client.onReceivedHttpError(webView, request("https://portal.example/home"), http)
        assertTrue(offlinePage()!!.data.contains("You're offline"))
    }
}
