// Stand-in for React Native's PromiseImpl, the promise the bridge hands a @ReactMethod. Instead of
// answering JavaScript it records the first outcome; later ones are dropped, as a settled
// JavaScript promise ignores them. await() waits for the outcome.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PromiseImpl implements Promise {
  private final CountDownLatch mSettled = new CountDownLatch(1);
  private @Nullable Object mValue;
  private @Nullable String mCode;
  private @Nullable String mMessage;

  @Override
  public void resolve(@Nullable Object value) {
    settle(value, null, null);
  }

  @Override
  public void reject(String code, @Nullable String message) {
    settle(null, code, message);
  }

  @Override
  public void reject(String code, Throwable throwable) {
    settle(null, code, throwable.getMessage());
  }

  @Override
  public void reject(String code, @Nullable String message, @Nullable Throwable throwable) {
    settle(null, code, message);
  }

  private synchronized void settle(@Nullable Object value, @Nullable String code, @Nullable String message) {
    if (mSettled.getCount() == 0) {
      return;
    }
    mValue = value;
    mCode = code;
    mMessage = message;
    mSettled.countDown();
  }

  /** Waits up to the given time; true once the promise is resolved or rejected. */
  public boolean await(long millis) throws InterruptedException {
    return mSettled.await(millis, TimeUnit.MILLISECONDS);
  }

  public synchronized @Nullable Object getValue() {
    return mValue;
  }

  /** The rejection code, null while pending or when resolved. */
  public synchronized @Nullable String getCode() {
    return mCode;
  }

  public synchronized @Nullable String getMessage() {
    return mMessage;
  }
}
