/*
 * Callbacks for registering and unregistering a delivery listener for a content id, and for
 * changing that content's delivery priority.
 */
package com.samsung.groupcast.legacy.gp2.session.controller;

import com.samsung.groupcast.application.viewer.ContentDeliveryListener;

public interface ContentDeliveryManagerDelegate
{
    void onRegisterForContentDelivery(String contentId, ContentDeliveryListener l);
    void onUnregisterFromContentDelivery(String contentId, ContentDeliveryListener l);
    void onChangeContentDeliveryPriority(String contentId, int priority);
}
