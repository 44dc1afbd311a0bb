package app.heap.changes

import io.heap.core.common.proto.CommonProtos.PageviewInfo
import java.util.Date
import pageview.PageView
import pageview.PageviewReferrer
import pageview.build.PageviewBuilder
import session.StateTransition

/**
 * Builds the pageview info for the state of the given session transition.
 */
internal suspend fun trackPageviewCoroutine(
  stateTransition: StateTransition,
  heapApi: HeapApiImpl,
  pageView: PageView,
  referrer: PageviewReferrer?,
  date: Date
): PageviewInfo {
  // A null referrer still builds a pageview; it only passes a null URL instead of skipping the
  // build.
  return PageviewBuilder.buildPageview(
      stateTransition.currentState,
      heapApi.sourceManager,
      pageView,
      referrer?.url(),
      date)
}
