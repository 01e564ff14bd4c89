package com.teltatec.pingonemfa;

import android.content.Context;

/**
 * A LazyHolder built with the KeyRotationManager constructor and nothing else.
 */
public final class KeyRotationManagerHolder extends LazyHolder<Context, KeyRotationManager> {
    public KeyRotationManagerHolder() {
        super(KeyRotationManager::new);
    }
}
