/*
 * It has no fields, so Gson reads an "extras" object into an empty instance.
 */
package com.selnovio.linkmap.models.api;

public class Extras {
}
