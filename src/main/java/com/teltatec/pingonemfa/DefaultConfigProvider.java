package com.teltatec.pingonemfa;

import android.content.Context;

/**
 * A LazyHolder built with the KeyRotationManager constructor and nothing else.
 */
public final class DefaultConfigProvider extends LazyHolder<Context, KeyRotationManager> {
    public DefaultConfigProvider() {
        super(KeyRotationManager::new);
    }
}
