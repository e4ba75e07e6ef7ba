// Stand-in for the WebView engine's part of WebChromeClient.FileChooserParams.parseResult: under
// Robolectric there is no engine (WebViewFactory.getProvider throws). Registered for every run in
// src/test/resources/robolectric.properties.
package com.example.coachna.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        // The picked files (several in the clip data, else the one in data), or null on a cancel.
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData
            val uris = (0 until (clip?.itemCount ?: 0)).mapNotNull { clip!!.getItemAt(it).uri }
                .ifEmpty { listOfNotNull(data.data) }
            return uris.takeIf { it.isNotEmpty() }?.toTypedArray()
        }
    }
}
