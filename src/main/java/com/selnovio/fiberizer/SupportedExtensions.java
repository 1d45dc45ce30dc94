/*
 * Lists the file suffixes the app accepts, each with its leading dot.
 */
package com.selnovio.fiberizer;

public interface SupportedExtensions
{
    String[] extensions = new String[] {".sor", ".sor.pdf", ".pdf", ".jpg", ".lmap", ".oxlts"};
}
