package com.selnovio.otdrmeasengine;

import android.content.Context;
import android.util.Log;

import com.selnovio.sor.SorHandle;
import com.selnovio.sor.SorUtils;
import com.selnovio.utils.common.ExceptionsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps the trace of the last measurement as a SOR file in the application's files folder.
 */
public class LastMeasurementDataStore {

    private final File file;

    public LastMeasurementDataStore(Context context, String fileName) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        ExceptionsUtils.throwIfArgumentIsNull(fileName, "fileName");
        file = new File(context.getFilesDir(), fileName);
    }

    public void remove() {
        file.delete();
    }

    /**
     * Writes the trace over the stored one. A failure is logged and leaves no partial file.
     */
    public void trySave(SorHandle sorHandle) {
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(SorUtils.serialize(sorHandle));
        } catch (IOException e) {
            Log.w("Fiberizer", "The last measurement could not be stored", e);
            file.delete();
        }
    }
}
