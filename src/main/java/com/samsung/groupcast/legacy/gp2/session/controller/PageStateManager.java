/*
 * Hands out contexts keyed by content id through which page state held in the Session is edited,
 * and reports each edit to a delegate. acquirePageStateContext stores each new context in a
 * MultiMap, so several contexts may share one id, and releasePageStateContext removes exactly the
 * given instance. An edit runs the caller's block on a fresh PageEditNode, applies that node to
 * the session's PageStateNode for the id, then passes the same node to the delegate.
 */
package com.samsung.groupcast.legacy.gp2.session.controller;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.legacy.gp2.session.model.PageEditNode;
import com.samsung.groupcast.legacy.gp2.session.model.PageStateNode;
import com.samsung.groupcast.legacy.gp2.session.model.Session;
import com.samsung.groupcast.misc.utility.MultiMap;
import com.samsung.groupcast.misc.utility.StringTools;
import com.samsung.groupcast.misc.utility.Verify;

import java.util.Collection;

public class PageStateManager {

    public interface PageStateManagerDelegate {
        public void onPageStateEdited(PageStateManager pageStateManager, String contentId, PageEditNode pageEdit);
    }

    private class CustomPageStateContext implements PageStateContext {
        private PageStateNode mPageState;
        private final String mContentId;

        public CustomPageStateContext(String contentId) {
            Verify.notNull("contentId", contentId);
            this.mContentId = contentId;
        }

        public String getContentId() {
            return mContentId;
        }

        @Override
        public void editPage(EditBlock editBlock) {
            // Routes through the outer manager, so edits from every context take the same path.
            PageStateManager.this.editPage(this, editBlock);
        }

        @Override
        public String toString() {
            return StringTools.getDebugString(CustomPageStateContext.class,
                    "contentId", mContentId,
                    "pageState", mPageState);
        }
    }

    private final Session mSession;
    /**
     * Several live contexts can share one content id; each is stored and removed as its own entry.
     */
    private final MultiMap<String, CustomPageStateContext> mPageStateContextByContentId = new MultiMap<String, CustomPageStateContext>();
    private PageStateManagerDelegate mDelegate;

    public PageStateManager(Session session) {
        Verify.notNull("session", session);
        this.mSession = session;
    }

    public void setDelegate(PageStateManagerDelegate delegate) {
        this.mDelegate = delegate;
    }

    public PageStateContext acquirePageStateContext(String contentId) {
        Verify.notNull("contentId", contentId);
        // Each call creates a new instance, so acquiring twice for one id gives two contexts that
        // must each be released.
        CustomPageStateContext result = new CustomPageStateContext(contentId);
        mPageStateContextByContentId.put(contentId, result);
        return result;
    }

    public void releasePageStateContext(PageStateContext context) {
        Verify.notNull("context", context);
        CustomPageStateContext customPageStateContext;
        // Only contexts created by a PageStateManager pass this cast; any other implementation
        // ends in a RuntimeException.
        try {
            customPageStateContext = (CustomPageStateContext)context;
        } catch (ClassCastException e) {
            throw new RuntimeException("context was acquired from this " + this.getClass().getSimpleName());
        }

        String contentId = customPageStateContext.getContentId();
        // Removal is by instance, so releasing a context twice, or one never stored here, gives
        // null and throws.
        CustomPageStateContext result = mPageStateContextByContentId.remove(contentId, customPageStateContext);
        if (result == null) {
            throw new RuntimeException("context was not previously acquired or is already released");
        }
        Logger.dx(this.getClass(), "releasePageStateContext", null, "contentId", contentId);

        Collection<CustomPageStateContext> contexts = mPageStateContextByContentId.get(contentId);
        if (!contexts.isEmpty()) {
        }
    }

    private void editPage(CustomPageStateContext context, PageStateContext.EditBlock editBlock) {
        String contentId = context.getContentId();
        PageStateNode pageStateNode = mSession.getPageState(contentId);
        PageEditNode pageEdit = new PageEditNode();
        // The block fills the edit before it is applied; the delegate then gets that same node
        // after it has changed the session's state.
        editBlock.onEditPage(pageEdit);
        pageEdit.apply(pageStateNode);
        if (mDelegate != null) {
            mDelegate.onPageStateEdited(this, contentId, pageEdit);
        }
    }

}
