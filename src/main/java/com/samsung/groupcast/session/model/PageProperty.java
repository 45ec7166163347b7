package com.samsung.groupcast.session.model;

import com.samsung.groupcast.utility.StringTools;

/**
 * A named, typed property of a page schema node (type is one of the PageSchemaNode.TYPE_ constants).
 */
public class PageProperty
{
    private final int mType;
    private final String mName;

    public PageProperty(int type, String name)
    {
        mType = type;
        mName = name;
    }

    @Override
    public String toString()
    {
        return StringTools.getDebugString(getClass(), "type", mType, "name", mName);
    }
}
