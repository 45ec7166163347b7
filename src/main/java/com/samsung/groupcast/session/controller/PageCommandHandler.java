/*
 * Abstract base for applying a version 1 page command to a page's state. It holds the shared
 * experience manager passed at construction and an optional content delivery delegate, set later,
 * for subclasses to use.
 */
package com.samsung.groupcast.session.controller;

import com.samsung.groupcast.messaging.v1.PageCommandV1;
import com.samsung.groupcast.session.model.PageState;

public abstract class PageCommandHandler {
    protected ContentDeliveryManagerDelegate mContentDelegate;

    protected SharedExperienceManager mSharedExperienceManager;

    public PageCommandHandler(SharedExperienceManager sharedExperienceManager) {
        mSharedExperienceManager = sharedExperienceManager;
    }

    public void setContentDelegate(ContentDeliveryManagerDelegate contentDelegate) {
        mContentDelegate = contentDelegate;
    }

    /**
     * Implemented by subclasses; the shorter overload below forwards here with isOriginator set to
     * true.
     */
    public abstract boolean applyPageCommand(PageCommandV1 command, PageState pageState, boolean isOriginator);

    public boolean applyPageCommand(PageCommandV1 command, PageState pageState) {
        return applyPageCommand(command, pageState, true);
    }
}
