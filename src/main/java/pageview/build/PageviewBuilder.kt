package pageview.build

import bn.SourceManager
import io.heap.core.common.proto.CommonProtos.PageviewInfo
import java.util.Date
import pageview.PageView
import session.SessionState

internal object PageviewBuilder {
    /**
     * SessionManager.trackPageview has already made the state's last pageview of this page, its
     * referrer and date, so that pageview is the one returned.
     */
    fun buildPageview(
        state: SessionState,
        sourceManager: SourceManager,
        pageView: PageView,
        referrer: String?,
        date: Date
    ): PageviewInfo = state.lastPageview
}
