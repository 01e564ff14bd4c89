// Stand-in for React Native's OkHttpClientProvider: only the members this app calls. React's
// networking takes its client from createClient: the set factory's, else a default one.
package com.facebook.react.modules.network;

import androidx.annotation.Nullable;
import okhttp3.OkHttpClient;

public class OkHttpClientProvider {
  private static @Nullable OkHttpClientFactory sFactory;

  public static void setOkHttpClientFactory(OkHttpClientFactory factory) {
    sFactory = factory;
  }

  public static OkHttpClient createClient() {
    return sFactory != null ? sFactory.createNewNetworkModuleClient() : createClientBuilder().build();
  }

  public static OkHttpClient.Builder createClientBuilder() {
    return new OkHttpClient.Builder();
  }
}
