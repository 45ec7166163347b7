/*
 * Exposes the widget redraw to other processes through ContentProvider.call. The data methods are
 * empty stubs that return 0 or null. A call named "magazineWidgetRotation()" reads an id and spans
 * from the bundle, checks that the id belongs to MagazineWidgetProvider, and asks it to rebuild
 * that instance. It answers with a Bundle holding one boolean.
 */
package com.samsung.groupcast.magazinewidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.samsung.groupcast.application.App;

public class MagazineWidgetRotationProvider extends ContentProvider {

    private static String EXTRA_WIDGET_ID = "extra_widget_id";
    private static String EXTRA_SPAN_X = "extra_span_x";
    private static String EXTRA_SPAN_Y = "extra_span_y";

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

    @Override
    public Bundle call(String method, String arg, Bundle bundleIn) {
        // Any method name other than the rotation one goes to the base class.
        Bundle result = null;

        String MAGAZINE_WIDGET_ROTATION_METHOD = "magazineWidgetRotation()";

        if(MAGAZINE_WIDGET_ROTATION_METHOD.equals(method)) {

            // Missing keys give -1 for the spans and for the id.
            int spanX = bundleIn.getInt(EXTRA_SPAN_X, -1);
            int spanY = bundleIn.getInt(EXTRA_SPAN_Y, -1);
            int widgetId = bundleIn.getInt(EXTRA_WIDGET_ID, -1);

            result = magazineWidgetRotation(widgetId, spanX, spanY);
        } else {
            result = super.call(method, arg, bundleIn);
        }

        return result;
    }

    private Bundle magazineWidgetRotation(int widgetId, int spanX, int spanY) {

        Bundle returnBundle = new Bundle();

        // Uses the application context from App rather than the provider's own context.
        Context baseContext = App.getInstance().getApplicationContext();

        AppWidgetManager widgetMgr = AppWidgetManager.getInstance(baseContext);

        AppWidgetProviderInfo appWidgetInfo = widgetMgr.getAppWidgetInfo(widgetId);
        // A null info, for example for the default id -1, leaves clsName null and the result
        // false.
        String clsName = appWidgetInfo != null ? appWidgetInfo.provider.getClassName() : null;

        boolean isRotationSuccess = false;

        // Only instances of MagazineWidgetProvider are redrawn, so ids of other widgets return
        // false.
        if(MagazineWidgetProvider.class.getName().equals(clsName)) {
            isRotationSuccess = MagazineWidgetProvider.magazineWidgetRotation(baseContext, widgetId, spanX, spanY);
        }
        // Callers read the outcome from this exact key.
        returnBundle.putBoolean("return magazineWidgetRotation()", isRotationSuccess);

        return returnBundle;
    }
}
