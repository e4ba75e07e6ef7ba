/*
 * Checks MainActivity's startup, deep-link, back and teardown behaviour end to end. Each test sets
 * the network, launches through the helpers, and reads the result from the shadows: the last URL
 * the WebView loaded, the activities started, and the network callbacks registered. Deep links
 * arrive both in the launch intent and through newIntent on a controller that is already running.
 */
package com.example.coachna

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun deepLink(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    // Job 1
    @Test
    fun startAsksForMissingPermissionsAndLoadsLoginOnline() {
        // Camera is granted up front, which is why it is absent from the expected set of requested
        // permissions below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        setOnline(true)
        val activity = start().get()
        val webView = webViewOf(activity)

        assertEquals(LOGIN_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(" CoachNaApp"))
        assertEquals(activity.getString(R.string.app_name), activity.title)

        // The permission request shows up as a started activity whose intent carries
        // ACTION_REQUEST_PERMISSIONS and the permission names.
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.action)
        assertEquals(
            setOf(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toSet()
        )
        // Exactly one network callback is registered at start.
        assertEquals(1, shadowOf(connectivity()).networkCallbacks.size)
    }

    // Job 5
    @Test
    fun callbackRedeemsTheCodeAtColdStartAndWhileRunning() {
        setOnline(true)
        val cold = start(deepLink("coachna://callback?code=abc"))
        assertEquals(
            "https://portal.example/api/redeem_code.php?code=abc",
            shadowOf(webViewOf(cold.get())).lastLoadedUrl
        )

        val controller = start()
        val webView = shadowOf(webViewOf(controller.get()))
        // The code reaches the redeem URL still percent-encoded, exactly as it appears in the deep
        // link.
        controller.newIntent(deepLink("coachna://callback?code=a%20b%26c"))
        assertEquals("https://portal.example/api/redeem_code.php?code=a%20b%26c", webView.lastLoadedUrl)

        // Each case first redeems a valid code and then sends an intent that must be ignored: a
        // blank code (%20 decodes to a space), no code, another host and another scheme. The last
        // loaded URL must stay the valid one.
        for (other in listOf("coachna://callback?code=%20", "coachna://callback", "coachna://other?code=x", "https://callback?code=x")) {
            controller.newIntent(deepLink("coachna://callback?code=first"))
            controller.newIntent(deepLink(other))
            assertEquals(other, "https://portal.example/api/redeem_code.php?code=first", webView.lastLoadedUrl)
        }
    }

    // Job 11
    @Test
    fun backGoesBackInTheWebViewElseLeaves() {
        val activity = start().get()
        val webView = webViewOf(activity)
        // With two history entries the WebView can go back once.
        shadowOf(webView).pushEntryToHistory(LOGIN_URL) // two pages visited, as the engine records them
        shadowOf(webView).pushEntryToHistory("https://portal.example/home")
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        // The first goBack used up the earlier entry, so the second press finishes the activity
        // without calling goBack again.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    // Job 12
    @Test
    fun closeUnregistersTheNetworkCallback() {
        val controller = start()
        // Destroying the activity must unregister the network callback that the start registered.
        controller.destroy()
        assertTrue(shadowOf(connectivity()).networkCallbacks.isEmpty())
    }
}
