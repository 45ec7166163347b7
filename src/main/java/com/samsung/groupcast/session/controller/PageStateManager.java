/*
 * Hands out per-content-id contexts through which callers edit page state in the Session. Contexts
 * are kept in a multimap, so one content id can have several live contexts, and each must be
 * released once through releasePageStateContext. An edit through a context creates a fresh
 * PageEditNode and lets the caller's block fill it. It then applies the edit to the session's page
 * state for that id and reports it to the delegate.
 */
package com.samsung.groupcast.session.controller;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.session.model.PageEditNode;
import com.samsung.groupcast.session.model.PageStateNode;
import com.samsung.groupcast.session.model.Session;
import com.samsung.groupcast.utility.MultiMap;
import com.samsung.groupcast.utility.StringTools;
import com.samsung.groupcast.utility.Verify;

import java.util.Collection;

public class PageStateManager
{
    public interface PageStateManagerDelegate
    {
        public void onPageStateEdited(PageStateManager sender, String contentId, PageEditNode edit);
    }

    private final Session mSession;

    /**
     * Each acquire adds a new entry, even for an id already present, so duplicates are allowed and
     * are released one by one.
     */
    private final MultiMap<String, CustomPageStateContext> mPageStateContextByContentId = new MultiMap<>();
    private PageStateManagerDelegate mDelegate;

    public PageStateManager(Session session)
    {
        Verify.notNull("session", session);

        mSession = session;
    }

    public void setDelegate(PageStateManagerDelegate delegate)
    {
        mDelegate = delegate;
    }

    public PageStateContext acquirePageStateContext(String contentId)
    {
        Verify.notNull("contentId", contentId);

        CustomPageStateContext result = new CustomPageStateContext(contentId);
        mPageStateContextByContentId.put(contentId, result);
        return result;
    }

    public void releasePageStateContext(PageStateContext c)
    {
        Verify.notNull("context", c);

        CustomPageStateContext context;
        // Only contexts made by acquirePageStateContext are of this private type; any other
        // implementation fails the cast, which is rethrown as a RuntimeException.
        try
        {
            context = (CustomPageStateContext) c;
        }
        catch (ClassCastException e)
        {
            throw new RuntimeException("context was acquired from this " + getClass().getSimpleName());
        }

        String contentId = context.getContentId();

        // Removes only this exact context. Null means it was never acquired here or was already
        // released, and that is reported as an error.
        CustomPageStateContext removedContext = mPageStateContextByContentId.remove(contentId, context);
        if (removedContext == null)
        {
            throw new RuntimeException("context was not previously acquired or is already released");
        }

        Logger.dx(getClass(), "releasePageStateContext", null, "contentId", contentId);

        Collection<CustomPageStateContext> contexts = mPageStateContextByContentId.get(contentId);
        if (!contexts.isEmpty())
        {

        }
    }

    private void editPage(CustomPageStateContext context, PageStateContext.EditBlock block)
    {
        String contentId = context.getContentId();

        PageStateNode pageState = mSession.getPageState(contentId);

        // The block fills the edit before it is applied and before the delegate sees it, so the
        // delegate receives the completed edit.
        PageEditNode edit = new PageEditNode();
        block.onEditPage(edit);
        edit.apply(pageState);

        if (mDelegate != null)
        {
            mDelegate.onPageStateEdited(this, contentId, edit);
        }
    }

    private class CustomPageStateContext implements PageStateContext
    {
        private final String mContentId;
        private PageStateNode mPageState;

        public CustomPageStateContext(String contentId)
        {
            Verify.notNull("contentId", contentId);

            mContentId = contentId;
        }

        public String getContentId()
        {
            return mContentId;
        }

        @Override
        public void editPage(EditBlock block)
        {
            PageStateManager.this.editPage(this, block);
        }

        @Override
        public String toString()
        {
            return StringTools.getDebugString(CustomPageStateContext.class, "contentId", mContentId, "pageState", mPageState);
        }
    }
}
