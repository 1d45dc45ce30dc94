/*
 * Browser dialog built with a default TypesMapper, whose MIME types set the file filter and the
 * visibility of the select button.
 */
package com.selnovio.gui;

import android.content.Context;
import android.util.Pair;

import com.selnovio.filesystem.TypesMapper;

public class FileSystemDialog extends FileSystemAbstrDialog {

    public FileSystemDialog(Context context, Pair<String, String> path, boolean isIncludeLocal, boolean isIncludeCloud, Callback callback) {
        super(context, new TypesMapper(), callback, isIncludeLocal, isIncludeCloud, path);
    }
}
