package app.heap.changes

import events.EventTracker
import java.util.Date
import pageview.PageView
import pageview.PageviewReferrer
import pageview.build.PageviewBuilder
import session.SessionState

/**
 * Unlike trackPageviewCoroutine, the pageview is stored on the tracker rather than returned; a
 * null referrer gives a null URL.
 */
internal suspend fun uncommittedInteractionCoroutine(
        eventTracker: EventTracker,
        sessionState: SessionState,
        heapApiImpl: HeapApiImpl,
        pageView: PageView,
        referrer: PageviewReferrer?,
        date: Date
) {
    // Builds the pageview info for the given state and hands it to the event tracker
    eventTracker.setPageviewInfo(
            PageviewBuilder.buildPageview(
                    sessionState,
                    heapApiImpl.sourceManager,
                    pageView,
                    referrer?.url(),
                    date))
}
