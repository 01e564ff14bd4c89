// Stand-in for React Native's OkHttpClientProvider: only the members this app calls. React's
// networking, which would take its client from the set factory, does not run here.
package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

public class OkHttpClientProvider {
  public static void setOkHttpClientFactory(OkHttpClientFactory factory) {
  }

  public static OkHttpClient.Builder createClientBuilder() {
    return new OkHttpClient.Builder();
  }
}
