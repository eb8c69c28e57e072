// Stand-in for what Capacitor's Bridge needs of Android's WebView and Robolectric lacks (it has no
// WebView provider); not Android's code. Named in src/test/resources/robolectric.properties.
package stubs

import android.content.pm.PackageInfo
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        /**
         * A controller that does nothing, as no service worker runs here. The Bridge asks for it
         * just before it reads the WebView's package, so an installed WebView is reported here too.
         */
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController {
            ShadowWebView.setCurrentWebViewPackage(
                PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0" }
            )
            return object : ServiceWorkerController() {
                override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
                override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
            }
        }
    }
}
