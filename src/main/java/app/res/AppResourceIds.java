/*
 * Exposes a resource id of this app, taken from LayoutIds.cache_images.
 */
package app.res;

import app.referrer.LayoutIds;

/**
 * An id of one of this app's own resources, which tells the package that holds them.
 */
public abstract class AppResourceIds {
    public static int resourceId = LayoutIds.cache_images;
}
