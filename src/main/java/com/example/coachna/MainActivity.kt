package com.example.coachna

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * The AndroidView factory runs when the content is first composed, after onCreate has returned, so
 * webView is null until then and loads requested earlier only update lastTriedUrl.
 */
class MainActivity : ComponentActivity() {
    // --- Config ---
    private val BASE_URL = "https://portal.example"
    /**
     * Initial value of lastTriedUrl, so a cold start without a deep link opens this page.
     */
    private val LOGIN_URL = "$BASE_URL/login?mode=app"
    /**
     * Matched by prefix in shouldOverrideUrlLoading, so any URL that begins with this or
     * SIGNUP_START, query string included, opens in a Custom Tab instead of the WebView.
     */
    val AUTH_START = "$BASE_URL/api/auth_start.php"
    val SIGNUP_START = "$BASE_URL/api/signup_start.php"
    /**
     * handleDeepLink appends the received code as a query parameter to this endpoint.
     */
    private val REDEEM_URL = "$BASE_URL/api/redeem_code.php"
    /**
     * A deep link must match this scheme and APP_HOST exactly (case-sensitive ==), otherwise it is
     * ignored.
     */
    private val APP_SCHEME = "coachna"
    private val APP_HOST = "callback"

    // --- WebView ---
    private var webView: WebView? = null
    /**
     * Pending answer for the page's file input; every path that finishes a pick sends results or
     * null and then clears it, and a new request first answers the old one with null.
     */
    internal var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    // --- Offline handling ---
    private val RETRY_URI = "app://retry"
    /**
     * These pseudo-URLs are never fetched; they are matched exactly in shouldOverrideUrlLoading.
     * They are interpolated into OFFLINE_HTML, which is initialized after them in declaration
     * order, so they must stay declared above it.
     */
    private val OPEN_SETTINGS = "app://settings"
    /**
     * Target reloaded by Try again and by the network callback; onPageStarted skips updating it
     * while the offline page is up, so the offline page's own about:blank load never replaces it.
     */
    private var lastTriedUrl: String = LOGIN_URL
    private var showingOffline = false
    /**
     * Registered as the default-network callback in onCreate and unregistered in onDestroy.
     */
    private val netCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // onAvailable runs off the main thread, hence runOnUiThread; it only reloads while the
            // offline page is shown, so a network change does not disturb a normally loaded page.
            if (showingOffline) runOnUiThread { maybeLoad(lastTriedUrl) }
        }
    }

    // --- Permissions ---
    private val micPermission = Manifest.permission.RECORD_AUDIO
    private val cameraPermission = Manifest.permission.CAMERA
    private val locationPermissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )
    /**
     * From API 33 media reads are split into three permissions; below that, this and the next two
     * functions all return READ_EXTERNAL_STORAGE.
     */
    private fun getReadImagesPermission(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE

    private fun getReadVideoPermission(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_VIDEO
        else Manifest.permission.READ_EXTERNAL_STORAGE

    private fun getReadAudioPermission(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO
        else Manifest.permission.READ_EXTERNAL_STORAGE

    /**
     * Results are ignored; callers check grant state again with checkSelfPermission when they next
     * need it, and none of the ensure functions wait for the user's answer.
     */
    private val micPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* no-op */ }
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* no-op */ }
    private val mediaPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { /* no-op */ }
    private val locationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { /* no-op */ }

    internal fun ensureMic() { if (checkSelfPermission(micPermission) != PERMISSION_GRANTED) micPermissionLauncher.launch(micPermission) }
    internal fun ensureCamera() { if (checkSelfPermission(cameraPermission) != PERMISSION_GRANTED) cameraPermissionLauncher.launch(cameraPermission) }
    /**
     * Only missing permissions are requested; below API 33 the list can hold READ_EXTERNAL_STORAGE
     * up to three times.
     */
    internal fun ensureReadMedia() {
        val req = mutableListOf<String>()
        if (checkSelfPermission(getReadImagesPermission()) != PERMISSION_GRANTED) req += getReadImagesPermission()
        if (checkSelfPermission(getReadVideoPermission()) != PERMISSION_GRANTED) req += getReadVideoPermission()
        if (checkSelfPermission(getReadAudioPermission()) != PERMISSION_GRANTED) req += getReadAudioPermission()
        if (req.isNotEmpty()) mediaPermissionLauncher.launch(req.toTypedArray())
    }
    /**
     * Both location permissions are requested together if either one is missing.
     */
    internal fun ensureLocation() {
        if (locationPermissions.any { checkSelfPermission(it) != PERMISSION_GRANTED }) locationPermissionLauncher.launch(locationPermissions)
    }

    // --- Fullscreen video ---
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    private var fullScreenContainer: FrameLayout? = null
    /**
     * Only one custom view is shown at a time; a second request is dismissed at once through its
     * own callback. The black container goes directly on the decor view, above the Compose
     * content, and the screen is kept on while it is shown.
     */
    internal fun showFullScreen(view: View, callback: WebChromeClient.CustomViewCallback) {
        if (customView != null) { callback.onCustomViewHidden(); return }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        fullScreenContainer = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(view, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        (window.decorView as ViewGroup).addView(
            fullScreenContainer, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        customView = view; customViewCallback = callback
    }
    /**
     * If nothing is shown, the null fields turn removal and the callback into no-ops and only the
     * keep-screen-on flag is cleared; otherwise the WebView is told the view was hidden.
     */
    internal fun hideFullScreen() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        fullScreenContainer?.let { (window.decorView as ViewGroup).removeView(it) }
        customView = null; fullScreenContainer = null
        customViewCallback?.onCustomViewHidden(); customViewCallback = null
    }

    // --- Offline helpers ---
    private val OFFLINE_HTML = """
        <!doctype html>
        <html lang="en">
        <head>
          <meta charset="utf-8"/>
          <meta name="viewport" content="width=device-width, initial-scale=1"/>
          <title>No Internet</title>
          <style>
            body{margin:0;font-family:system-ui,-apple-system,Roboto,Arial,sans-serif;background:#0b0b0c;color:#fff;display:flex;min-height:100vh;align-items:center;justify-content:center}
            .card{max-width:520px;padding:24px;border-radius:20px;background:#141416;box-shadow:0 10px 30px rgba(0,0,0,.35);text-align:center}
            h1{margin:.2em 0;font-size:28px}
            p{opacity:.85;line-height:1.55}
            .actions{display:flex;gap:12px;justify-content:center;margin-top:18px;flex-wrap:wrap}
            a.btn{padding:12px 16px;border-radius:12px;text-decoration:none;display:inline-block;background:#2b2e36;color:#fff}
            a.primary{background:#ef233c}
            small{display:block;margin-top:14px;opacity:.65}
          </style>
        </head>
        <body>
          <div class="card">
            <h1>You're offline</h1>
            <p>Check your connection and try again.</p>
            <div class="actions">
              <a class="btn primary" href="${RETRY_URI}">Try again</a>
              <a class="btn" href="${OPEN_SETTINGS}">Open network settings</a>
            </div>
            <small>Coach-Na app</small>
          </div>
        </body>
        </html>
    """.trimIndent()

    private fun isAppOrigin(origin: Uri?): Boolean {
        if (origin == null) return false
        val base = Uri.parse(BASE_URL)
        return origin.scheme.equals(base.scheme, ignoreCase = true) &&
            origin.host.equals(base.host, ignoreCase = true) &&
            origin.port == base.port
    }

    /**
     * Counts as online when the active network reports the INTERNET capability; validation of that
     * network is not checked.
     */
    private fun isOnline(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Cache mode is switched for the offline state and set back to LOAD_DEFAULT by the next online
     * maybeLoad.
     */
    private fun showOfflinePage() {
        showingOffline = true
        webView?.settings?.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        webView?.loadDataWithBaseURL("about:blank", OFFLINE_HTML, "text/html", "UTF-8", null)
    }

    /**
     * The URL is recorded before the connectivity check, so even when offline, a later Try again
     * or the network callback loads this URL.
     */
    private fun maybeLoad(url: String) {
        lastTriedUrl = url
        if (isOnline()) {
            showingOffline = false
            webView?.settings?.cacheMode = WebSettings.LOAD_DEFAULT
            webView?.loadUrl(url)
        } else {
            showOfflinePage()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // One request for all: Android cancels a permission request made while another is open
        val wanted = arrayOf(micPermission, cameraPermission, getReadImagesPermission(), getReadVideoPermission(), getReadAudioPermission()) + locationPermissions
        // distinct() matters below API 33: the seven wanted entries there contain
        // READ_EXTERNAL_STORAGE three times, leaving five distinct permissions; on API 33 and
        // above all seven are distinct.
        val missing = wanted.distinct().filter { checkSelfPermission(it) != PERMISSION_GRANTED }
        if (missing.isNotEmpty()) mediaPermissionLauncher.launch(missing.toTypedArray())

        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // If registration fails, the offline page is not reloaded automatically and only the Try
        // again link retries.
        try { cm.registerDefaultNetworkCallback(netCallback) } catch (_: Exception) {}

        setContent {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    WebView(ctx).apply {
                        // Stored so activity methods such as maybeLoad, showOfflinePage and back
                        // handling can reach the view.
                        webView = this
                        // Remote debugging follows the app's debuggable flag, so only debuggable
                        // builds enable it.
                        WebView.setWebContentsDebuggingEnabled((ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)

                        settings.javaScriptEnabled = true
                        settings.javaScriptCanOpenWindowsAutomatically = true
                        settings.domStorageEnabled = true
                        settings.databaseEnabled = true
                        settings.setSupportZoom(false)
                        settings.useWideViewPort = true
                        settings.loadWithOverviewMode = true
                        settings.cacheMode = WebSettings.LOAD_DEFAULT
                        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                        settings.mediaPlaybackRequiresUserGesture = false
                        settings.allowFileAccess = true
                        settings.allowContentAccess = true
                        settings.setGeolocationEnabled(true)
                        // Appends " CoachNaApp" to the default user agent, so every request from
                        // this WebView carries it.
                        settings.userAgentString = settings.userAgentString + " CoachNaApp"

                        val cookieManager = CookieManager.getInstance()
                        cookieManager.setAcceptCookie(true)
                        // Third-party cookies are enabled per WebView, hence the WebView argument.
                        cookieManager.setAcceptThirdPartyCookies(this, true)

                        webViewClient = object : WebViewClient() {
                            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                                // Records each page that starts loading, except while the offline
                                // page is showing.
                                if (url != null && !showingOffline) lastTriedUrl = url
                                super.onPageStarted(view, url, favicon)
                            }

                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?
                            ): Boolean {
                                // A request without a URL is left to the WebView to load.
                                val uri = request?.url ?: return false
                                val url = uri.toString()

                                // Retry goes back through maybeLoad, so it shows the offline page
                                // again if the device is still offline.
                                if (url == RETRY_URI) { maybeLoad(lastTriedUrl); return true }
                                // Returns true even if no settings screen can be opened, so the
                                // WebView never tries to load the pseudo-URL.
                                if (url == OPEN_SETTINGS) { try { startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS)) } catch (_: Exception) {} ; return true }

                                // tel: and mailto: become ACTION_VIEW intents; intent: URIs are
                                // parsed, their component and selector cleared and BROWSABLE
                                // added, so only browsable activities can resolve them. Launch
                                // failures are ignored, and returning true stops the WebView
                                // loading these schemes itself.
                                if (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("intent:")) {
                                    try {
                                        startActivity(if (!url.startsWith("intent:")) Intent(Intent.ACTION_VIEW, uri)
                                            else Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                                                addCategory(Intent.CATEGORY_BROWSABLE); component = null; selector = null
                                            })
                                    } catch (_: Exception) {}
                                    return true
                                }

                                // Auth and signup open in a real browser
                                if (url.startsWith(AUTH_START) || url.startsWith(SIGNUP_START)) {
                                    // The flow comes back to the app through the deep link that
                                    // handleDeepLink handles.
                                    openCustomTab(uri); return true
                                }

                                // Stay in WebView if online
                                return if (isOnline()) false else { lastTriedUrl = url; showOfflinePage(); true }
                            }

                            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                                // An HTTP error on the main frame, such as a 404, replaces the
                                // page only when the device has no connectivity; otherwise the
                                // server's error page stays visible.
                                if (request.isForMainFrame && !isOnline()) showOfflinePage()
                            }

                            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                                // Any network-level error on the main frame shows the offline page
                                // whatever isOnline says; errors for subresources are ignored.
                                if (request.isForMainFrame) showOfflinePage()
                            }
                        }

                        webChromeClient = object : WebChromeClient() {
                            // WebRTC / getUserMedia
                            override fun onPermissionRequest(request: PermissionRequest) {
                                // Requests from any origin other than BASE_URL are denied.
                                if (!isAppOrigin(request.origin)) {
                                    runOnUiThread { try { request.deny() } catch (_: Exception) {} }
                                    return
                                }
                                // OS permissions are requested but not awaited; only audio and
                                // video capture are granted, so a request for video capture plus
                                // another resource is granted video capture alone.
                                ensureMic(); ensureCamera()
                                val wanted = request.resources.filter {
                                    it == PermissionRequest.RESOURCE_AUDIO_CAPTURE || it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
                                }.toTypedArray()
                                runOnUiThread { try { request.grant(wanted) } catch (_: Exception) {} }
                            }

                            // Geolocation
                            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                                // The same value is passed as allow and retain, so the WebView
                                // remembers a granted app origin while other origins are refused.
                                val allow = origin != null && isAppOrigin(Uri.parse(origin))
                                if (allow) ensureLocation()
                                runOnUiThread { try { callback?.invoke(origin, allow, allow) } catch (_: Exception) {} }
                            }

                            // Fullscreen
                            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                                // Calls with a null view or callback are ignored.
                                if (view != null && callback != null) showFullScreen(view, callback)
                            }
                            override fun onHideCustomView() { hideFullScreen() }

                            // <input type="file">
                            override fun onShowFileChooser(
                                webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?
                            ): Boolean {
                                // Any earlier pending callback is answered with null before being
                                // replaced.
                                fileChooserCallback?.onReceiveValue(null)
                                fileChooserCallback = filePathCallback

                                // Blank accept types are dropped, so accept="" gives an empty
                                // array rather than [""].
                                val accept = fileChooserParams?.acceptTypes?.filter { !it.isBlank() }?.toTypedArray() ?: emptyArray()
                                val wantsCapture = fileChooserParams?.isCaptureEnabled == true
                                val wantsImage = accept.any { it.contains("image", ignoreCase = true) }
                                val wantsVideo = accept.any { it.contains("video", ignoreCase = true) }
                                val wantsAudio = accept.any { it.contains("audio", ignoreCase = true) }

                                if (wantsCapture && wantsVideo) {
                                    ensureCamera(); ensureMic()
                                    try { captureVideo.launch(Intent(MediaStore.ACTION_VIDEO_CAPTURE)) }
                                    catch (_: Exception) { launchChooser(fileChooserParams, arrayOf("video/*")) }
                                    return true
                                }

                                val targetForChooser: Array<String>? = when {
                                    wantsVideo -> arrayOf("video/*")
                                    wantsImage -> arrayOf("image/*")
                                    wantsAudio -> arrayOf("audio/*")
                                    accept.isNotEmpty() -> accept
                                    else -> null
                                }

                                // The media permission request is not awaited; the chooser
                                // launches right away.
                                ensureReadMedia()
                                launchChooser(fileChooserParams, targetForChooser)
                                return true
                            }

                            // New windows
                            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                                val transport = resultMsg?.obj as WebView.WebViewTransport
                                val dummy = WebView(view?.context!!)
                                transport.webView = dummy
                                resultMsg.sendToTarget()
                                return true
                            }
                        }

                        // Initial load with connectivity check (LOGIN_URL, or a cold start's deep link)
                        maybeLoad(lastTriedUrl)
                    }
                }
            )
        }

        // Handle deep link from cold start
        intent?.data?.let { handleDeepLink(it) }
    }

    /**
     * setIntent keeps getIntent() pointing at the newest intent before its deep link is handled.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.data?.let { handleDeepLink(it) }
    }

    // Open Custom Tabs (real browser) and fall back to browser
    internal fun openCustomTab(uri: Uri) {
        // Without a Custom Tabs provider, the URI is opened with a plain ACTION_VIEW intent.
        try { CustomTabsIntent.Builder().build().launchUrl(this, uri) }
        catch (_: ActivityNotFoundException) { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
    }

    // Handle deep link by loading the redeem endpoint with the received code
    private fun handleDeepLink(data: Uri) {
        // Links with another scheme or host, or with a missing or blank code, are ignored.
        if (data.scheme == APP_SCHEME && data.host == APP_HOST) {
            val code = data.getQueryParameter("code")
            if (!code.isNullOrBlank()) {
                // Persist current cookies
                CookieManager.getInstance().flush()

                // Navigate to redeem endpoint with the code
                val redeem = Uri.parse(REDEEM_URL).buildUpon()
                    .appendQueryParameter("code", code)
                    .build()
                    .toString()
                // On cold start webView is still null, so maybeLoad only stores this URL and the
                // factory's initial maybeLoad is the one that loads it.
                lastTriedUrl = redeem
                maybeLoad(redeem)
            }
        }
    }

    // --- <input type="file"> result handling

    // Launch the system chooser for a file input, applying accept types
    private fun launchChooser(
        params: WebChromeClient.FileChooserParams?,
        mimeTypes: Array<String>? = null // e.g., ["image/*"], ["video/*"]
    ) {
        // The WebView's own intent carries the page's accept types; without params a GET_CONTENT
        // openable intent is used.
        val base = params?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
        if (mimeTypes != null && mimeTypes.isNotEmpty()) {
            if (mimeTypes.size == 1) {
                base.type = mimeTypes.first() // e.g., "image/*" for images only
            } else {
                base.type = "*/*"
                base.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            }
        } else if (base.type.isNullOrBlank()) {
            base.type = "*/*"
        }
        base.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // If the chooser cannot launch, the page is answered with null so its file input is not
        // left waiting.
        try { pickFile.launch(Intent.createChooser(base, "Select file")) }
        catch (_: Exception) { fileChooserCallback?.onReceiveValue(null); fileChooserCallback = null }
    }

    // Standard file picker
    private val pickFile = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val results = WebChromeClient.FileChooserParams.parseResult(res.resultCode, res.data)
        fileChooserCallback?.onReceiveValue(results)
        fileChooserCallback = null
    }

    // Video capture (if used)
    private val captureVideo = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (fileChooserCallback == null) return@registerForActivityResult
        // Only the single URI returned by the camera app is used.
        if (res.resultCode == Activity.RESULT_OK) {
            val uri = res.data?.data
            if (uri != null) { fileChooserCallback?.onReceiveValue(arrayOf(uri)); fileChooserCallback = null; return@registerForActivityResult }
        }
        // Cancelled captures and results without a URI answer the page with null.
        fileChooserCallback?.onReceiveValue(null); fileChooserCallback = null
    }

    @Deprecated("Using legacy back handling for simplicity")
    override fun onBackPressed() {
        val wv = webView
        // Back first walks the WebView history and leaves the activity only when there is none.
        if (wv != null && wv.canGoBack()) wv.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // An exception here, for example when registration in onCreate failed, is swallowed.
        try { cm.unregisterNetworkCallback(netCallback) } catch (_: Exception) {}
        super.onDestroy()
    }
}
