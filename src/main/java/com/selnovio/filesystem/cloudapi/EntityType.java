/*
 * Kinds of cloud entity a CloudTag wraps: plain files and collections.
 */
package com.selnovio.filesystem.cloudapi;

public enum EntityType
{
    File,
    Collection
}
