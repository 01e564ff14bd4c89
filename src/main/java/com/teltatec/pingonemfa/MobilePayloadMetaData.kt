/*
 * Wraps the application model for mobile payload metadata.
 */
package com.teltatec.pingonemfa

data class MobilePayloadMetaData(val application: MobilePayloadApplicationModel)
