/*
 * A function object that creates a new PlayIntegrityHelper for each Context it is given.
 */
package com.teltatec.pingonemfa

import android.content.Context

internal object PlayIntegrityHelperFactory : Function1<Context, PlayIntegrityHelper> {
    override fun invoke(context: Context): PlayIntegrityHelper = PlayIntegrityHelper(context)
}
