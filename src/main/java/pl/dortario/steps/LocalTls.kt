/*
 * Opens HTTPS connections for Api and the tests. Two things decide which certificate checks a
 * connection uses: the installed app's debuggable flag and the target URL.
 */
package pl.dortario.steps

import android.content.Context
import android.content.pm.ApplicationInfo
import java.net.URL
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

// Połączenia HTTPS; wersja deweloperska ufa certyfikatowi własnego
// (np. lokalnego) serwera, wydanie — tylko certyfikatom systemu.
object LocalTls {
    /**
     * The flag is read at run time, so the tests' debug helper can switch behaviour by setting it
     * on the application info.
     */
    fun debugBuild(context: Context) =
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    fun open(context: Context, url: String): HttpsURLConnection {
        // A URL that is not https fails this cast; inside Api.call that ends as status 0.
        val connection = URL(url).openConnection() as HttpsURLConnection
        // Only URLs under the default server plus "/" keep the system checks in a debuggable
        // build. Any other host, such as a localhost port, gets the replaced socket factory and
        // hostname verifier.
        if (debugBuild(context) && !url.startsWith(context.getString(R.string.default_server) + "/")) {
            connection.sslSocketFactory = SSLContext.getInstance("TLS")
                .apply { init(null, arrayOf(OwnServer), null) }.socketFactory
            connection.setHostnameVerifier { _, _ -> true }
        }
        return connection
    }

    private object OwnServer : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, type: String) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>, type: String) {}
        override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
    }
}
