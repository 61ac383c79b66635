/*
 * Exposes the bookmark list layout's resource id as one shared constant.
 */
package app.ids;

import huss.john.djbible.R;

public abstract class ResourceIds {
    public static final int layoutId = R.layout.bookmark_list;
}
