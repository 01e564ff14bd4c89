package com.teltatec.pingonemfa

import org.slf4j.Logger

/**
 * Holds the device-info flow's logger, created on first use.
 */
class DeviceInfoHandler {
    val lazyValue: Lazy<Logger> = lazy(DeviceInfoHandlerLogger(this))
}
