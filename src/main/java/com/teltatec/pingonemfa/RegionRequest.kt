/*
 * Base for requests built for one region, kept in a transient field.
 */
package com.teltatec.pingonemfa

import android.content.Context

abstract class RegionRequest(
    context: Context,
    @field:Transient val region: Region
) :
    BaseRequest(context)
