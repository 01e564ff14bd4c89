package com.teltatec.pingonemfa;

/**
 * A ConfigProvider built with KeyRotationManagerConstructorRef.INSTANCE and nothing else.
 */
public final class DefaultConfigProvider extends ConfigProvider {
    public DefaultConfigProvider() {
        super(KeyRotationManagerConstructorRef.INSTANCE);
    }
}
