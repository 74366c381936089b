/*
 * Refreshes the inspected channel's programme details every 30 seconds on the activity's handler.
 */
package com.cyterix.easyplayer

import kotlin.jvm.internal.Ref

internal class DetailTick(
    private val activity: NNActivity, private val detailToken: Int, private val details: LiveProgrammeDetails,
    private val inspected: Ref.ObjectRef<Channel?>, private val displayedGuide: Ref.ObjectRef<List<Programme>>, private val detailsMessage: Ref.ObjectRef<String>,
) : Runnable {
    override fun run() {
        // Stops once the activity is destroyed or its revision differs from the token captured
        // when the tick was created.
        if (!activity.isDestroyed && activity.revision == detailToken) {
            details.bind(inspected.element, displayedGuide.element, detailsMessage.element)
            activity.handler.postDelayed(this, 30_000L)
        }
    }
}
