package com.selnovio.fiberizer.viewmodels.setting;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.selnovio.utils.debug.EmailUtils;
import com.selnovio.utils.debug.LogcatUtils;

import gueei.binding.Command;

import java.io.IOException;

/**
 * Lets the user email the device logcat for diagnosis.
 */
public class DiagnosticSettingViewModel {
    private Context context;

    public DiagnosticSettingViewModel(Context context) {
        this.context = context;
    }

    public final Command SendDiagnosticReportsClick =
            new Command() {
                @Override
                public void Invoke(View view, Object... args) {
                    sendReport();
                }
            };

    /**
     * The logcat is zipped and handed to an email chooser. If an IOException occurs, it is
     * printed and the user is shown a short message.
     */
    public void sendReport(){
        try {
            String logCat = LogcatUtils.getLogcat();
            String subject = "Fiberizer log";
            String fileName = "logcat";
            EmailUtils.askUserToSendEmailWithZippedString(context, subject, fileName, logCat);
        }catch ( IOException e){
            e.printStackTrace();
            Toast.makeText(context, "Could not create the diagnostic report", Toast.LENGTH_LONG).show();
        }
    }
}
