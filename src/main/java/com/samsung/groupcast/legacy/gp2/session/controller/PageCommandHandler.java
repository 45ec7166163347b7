/*
 * Base for handlers that apply a PageCommandV1 to a PageState, holding the shared experience
 * manager and an optional content delegate for subclass use.
 */
package com.samsung.groupcast.legacy.gp2.session.controller;

import com.samsung.groupcast.legacy.gp2.messaging.v1.PageCommandV1;
import com.samsung.groupcast.legacy.gp2.session.model.PageState;

public abstract class PageCommandHandler {
    protected SharedExperienceManager mSharedExperienceManager;
    protected ContentDeliveryManagerDelegate mContentDelegate;

    public PageCommandHandler(SharedExperienceManager sharedExperienceManager) {
        this.mSharedExperienceManager = sharedExperienceManager;
    }

    public void setContentDelegate(ContentDeliveryManagerDelegate contentDelegate) {
        this.mContentDelegate = contentDelegate;
    }

    /**
     * The two-argument form always passes true as the third argument.
     */
    public boolean applyPageCommand(PageCommandV1 command, PageState pageState) {
        return applyPageCommand(command, pageState, true);
    }

    /**
     * Subclasses decide both the returned value and how the flag is used.
     */
    public abstract boolean applyPageCommand(PageCommandV1 command, PageState pageState, boolean shouldNotifyDelegate);
}
