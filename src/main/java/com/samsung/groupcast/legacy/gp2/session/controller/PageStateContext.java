/*
 * Handle for editing one page's state by filling a PageEditNode inside an EditBlock.
 */
package com.samsung.groupcast.legacy.gp2.session.controller;

import com.samsung.groupcast.legacy.gp2.session.model.PageEditNode;

public interface PageStateContext {

    public interface EditBlock {
        public void onEditPage(PageEditNode pageEdit);
    }

    public void editPage(EditBlock editBlock);
}
