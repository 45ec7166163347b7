/*
 * Callback-based handle for editing one page's state: editPage hands the caller a PageEditNode to
 * fill.
 */
package com.samsung.groupcast.session.controller;

import com.samsung.groupcast.session.model.PageEditNode;

public interface PageStateContext
{
    public interface EditBlock
    {
        void onEditPage(PageEditNode edit);
    }

    public void editPage(EditBlock block);
}
