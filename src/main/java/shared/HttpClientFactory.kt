package shared

import com.facebook.react.ReactInstanceManager
import com.facebook.react.modules.network.OkHttpClientFactory
import com.facebook.react.modules.network.OkHttpClientProvider
import okhttp3.OkHttpClient

/**
 * The OkHttp client factory for React networking: a client from React's default builder.
 */
class HttpClientFactory(reactInstanceManager: ReactInstanceManager) : OkHttpClientFactory {
    override fun createNewNetworkModuleClient(): OkHttpClient =
        OkHttpClientProvider.createClientBuilder().build()
}
