/*
 * Exposes a logger built lazily from an AuthFlowLogger on first use.
 */
package com.teltatec.pingonemfa;

public final class AuthenticationHandler {
    public final kotlin.Lazy<org.slf4j.Logger> value = kotlin.LazyKt.lazy(new AuthFlowLogger(this));
}
