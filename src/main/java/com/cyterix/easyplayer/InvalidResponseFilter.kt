/*
 * Predicate that is true only for HttpDataSource.InvalidResponseCodeException instances.
 */
package com.cyterix.easyplayer

import androidx.media3.datasource.HttpDataSource

internal object InvalidResponseFilter : Function1<Any?, Boolean> {
    override fun invoke(value: Any?): Boolean = value is HttpDataSource.InvalidResponseCodeException
}
