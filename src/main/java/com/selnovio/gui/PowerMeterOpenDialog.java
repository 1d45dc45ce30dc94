/*
 * Opens a file-system dialog whose TypesMapper maps the extension oxlts, in any letter case, to
 * the OPM file MIME type.
 */
package com.selnovio.gui;

import android.content.Context;

import com.selnovio.fiberizer.MimeTypes;
import com.selnovio.filesystem.TypesMapper;

public class PowerMeterOpenDialog extends FileSystemAbstrDialog {

    public PowerMeterOpenDialog(final Context applicationContext, Callback callback ){
        super(applicationContext,  getTypesMapper(), callback, true, false,null);
    }
    /**
     * Static, since it is evaluated inside the super() call, where no instance is usable yet.
     */
    static private TypesMapper getTypesMapper(){
        TypesMapper typesMapper = new TypesMapper();
        typesMapper.addCaseInsensitiveTypeMapping("oxlts", MimeTypes.OPM_FILE);
        return typesMapper;
    }
}
