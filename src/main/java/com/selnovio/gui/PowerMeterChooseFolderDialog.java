/*
 * Opens the shared filesystem dialog with flags true and false and a null last argument, passing
 * the mapper and callback through.
 */
package com.selnovio.gui;

import android.content.Context;

import com.selnovio.filesystem.TypesMapper;

public class PowerMeterChooseFolderDialog extends FileSystemAbstrDialog {

    public PowerMeterChooseFolderDialog(Context context, TypesMapper typesMapper, Callback callback) {
        super(context, typesMapper, callback, true, false, null);
    }
}
