/*
 * Exercises the WebChromeClient that MainActivity installs on its WebView. Each test calls its
 * methods directly with hand-built permission requests, file chooser parameters and callbacks,
 * then reads the answers those objects record or the intents the shadow activity saw started.
 * Every test calls launch first, which clears the startup permission request so the next started
 * activity is the one the client caused. Page, Input and Files are minimal implementations of the
 * engine's types that only store what the client does to them.
 */
package com.example.coachna

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The engine's part is played by calling the app's own WebChromeClient with what the engine hands it.
@RunWith(RobolectricTestRunner::class)
class WebChromeClientTest {
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var chrome: WebChromeClient

    /**
     * Must run before any test touches activity, webView or chrome, which stay uninitialised until
     * then.
     */
    private fun launch() {
        activity = startQuiet()
        webView = webViewOf(activity)
        chrome = shadowOf(webView).webChromeClient
    }

    /**
     * Records the client's decision: granted holds what was passed to grant, and denied turns true
     * on deny. Both stay untouched if the client does neither.
     */
    private class Page(private val origin: String, private val wanted: Array<String>) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    /**
     * Always reports open mode; only the accept types and the capture flag vary between cases.
     */
    private class Input(private val accept: Array<String>, private val capture: Boolean = false) :
        WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = accept
        override fun isCaptureEnabled() = capture
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
    }

    /**
     * calls counts every delivery, so a test can tell a single null answer apart from no answer at
     * all.
     */
    private class Files : ValueCallback<Array<Uri>> {
        var calls = 0
        var value: Array<Uri>? = null
        override fun onReceiveValue(value: Array<Uri>?) { calls++; this.value = value }
    }

    // Job 6
    @Test
    fun cameraAndMicrophoneGrantedToThePortalOnly() {
        launch()
        val all = arrayOf(
            PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE,
            PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID
        )
        // The portal origin asks for audio, video and protected media together.
        val portal = Page("https://portal.example/", all)
        chrome.onPermissionRequest(portal)
        // Only the first two, audio and video capture, are granted; the protected media ID is
        // dropped.
        assertArrayEquals(all.copyOf(2), portal.granted)

        // The same host on another port is denied too, so the origin must match including the
        // port.
        for (origin in listOf("https://evil.example/", "https://portal.example:8443/")) {
            val other = Page(origin, all)
            chrome.onPermissionRequest(other)
            assertTrue(origin, other.denied)
            assertNull(other.granted)
        }
    }

    // Job 7
    @Test
    fun locationAllowedAndRetainedForThePortalOnly() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        app.grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO, *location
        )
        launch()
        // Location is revoked only after launch, so the prompts below are what trigger the
        // location request checked afterwards.
        app.denyPermissions(*location)
        val answers = mutableListOf<Triple<String?, Boolean, Boolean>>()
        // Collects every answer as origin, allow and retain.
        val callback = GeolocationPermissions.Callback { o, allow, retain -> answers += Triple(o, allow, retain) }

        chrome.onGeolocationPermissionsShowPrompt("https://portal.example/", callback)
        chrome.onGeolocationPermissionsShowPrompt("https://evil.example/", callback)
        // The portal is allowed and the choice retained, while the other origin is refused and not
        // retained.
        assertEquals(
            listOf(Triple("https://portal.example/", true, true), Triple("https://evil.example/", false, false)),
            answers
        )
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.action)
        assertArrayEquals(location, asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
        // Across both prompts only one request is made, and it names just the two location
        // permissions.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    // Job 8
    @Test
    fun fullScreenVideoCoversTheWindowUntilHidden() {
        launch()
        val decor = activity.window.decorView as ViewGroup
        val hidden = mutableListOf<String>()
        val video = View(activity)
        // The first custom view adds "first" to the list when its callback is told to hide.
        chrome.onShowCustomView(video) { hidden += "first" }

        // The full-screen container is expected as the decor view's last child, with the video
        // inside, a black background and the screen kept on.
        val container = decor.getChildAt(decor.childCount - 1) as FrameLayout
        assertEquals(video, container.getChildAt(0))
        assertEquals(Color.BLACK, (container.background as ColorDrawable).color)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        // Showing a second view while one is up hides the new one at once and keeps the first.
        chrome.onShowCustomView(View(activity)) { hidden += "second" }
        assertEquals(listOf("second"), hidden)

        // Hiding then fires the first view's callback, removes the container and clears the
        // keep-screen-on flag.
        chrome.onHideCustomView()
        assertEquals(listOf("second", "first"), hidden)
        assertEquals(-1, decor.indexOfChild(container))
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    // Job 9
    @Test
    fun fileInputsCaptureVideoOrOpenAChooserAndHandBackThePick() {
        launch()
        val picked = Uri.parse("content://media/external/video/1")
        // Opens the chooser and returns the intent the activity started for a result, so the test
        // can answer it through receiveResult.
        fun choose(files: Files, accept: Array<String>, capture: Boolean = false): Intent {
            chrome.onShowFileChooser(webView, files, Input(accept, capture))
            return shadowOf(activity).nextStartedActivityForResult.intent
        }
        val capture = Files()
        val camera = choose(capture, arrayOf("video/*"), capture = true)
        // A video accept type with capture enabled goes straight to video capture instead of a
        // chooser.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.action)
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), capture.value)

        val types = mapOf(
            arrayOf("image/png") to "image/*", arrayOf("audio/mpeg") to "audio/*",
            arrayOf("image/*", "video/mp4") to "video/*", arrayOf("", " ") to "*/*",
            arrayOf("application/pdf") to "application/pdf"
        )
        for ((accept, type) in types) {
            val chooser = choose(Files(), accept)
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The joined accept list names the failing case.
            assertEquals(accept.joinToString(), type, chooser.target().type)
        }

        val list = arrayOf("application/pdf", "text/plain")
        val open = Files()
        // Two unrelated types are handed over in EXTRA_MIME_TYPES of the target intent.
        assertArrayEquals(list, choose(open, list).target().getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        val files = Files()
        val chooser = choose(files, list)
        // Opening a second chooser answers the still-pending first callback once, with null.
        assertEquals(1, open.calls)
        assertNull(open.value)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), files.value)

        val cancelled = Files()
        // A cancelled pick still answers exactly once, with null.
        shadowOf(activity).receiveResult(choose(cancelled, arrayOf("image/*")), Activity.RESULT_CANCELED, null)
        assertEquals(1, cancelled.calls)
        assertNull(cancelled.value)
    }

    /**
     * Unwraps the intent a chooser carries in EXTRA_INTENT, and throws if there is none.
     */
    @Suppress("DEPRECATION")
    private fun Intent.target() = getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!

    // Job 10
    @Test
    fun newWindowGetsAThrowawayWebView() {
        launch()
        var sent: Any? = null
        // The handler stores the message's object, which the client is expected to send back.
        val handler = Handler(Looper.getMainLooper()) { sent = it.obj; true }
        val transport = webView.WebViewTransport()
        // onCreateWindow must return true and put a WebView in the transport before sending the
        // message; idling the looper runs the handler.
        assertTrue(chrome.onCreateWindow(webView, false, true, Message.obtain(handler, 0, transport)))
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(transport.webView)
        // The new window gets its own WebView instance, not the main one.
        assertNotSame(webView, transport.webView)
        assertEquals(transport, sent)
    }
}
