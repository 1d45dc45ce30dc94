/*
 * Backs the settings "about" screen with two bindable members: a text holding the app name and
 * version, and a command that opens a dialog listing third-party libraries and their licenses. The
 * text is computed once, in the constructor, from the current application object, so it shows the
 * values present when the view model was created. The command keeps no context of its own. On each
 * click it builds a new attribution presenter from the clicked view's context and shows it at
 * once.
 */
package com.selnovio.fiberizer.viewmodels.setting;

import android.view.View;

import com.franmontiel.attributionpresenter.AttributionPresenter;
import com.franmontiel.attributionpresenter.entities.Attribution;
import com.franmontiel.attributionpresenter.entities.Library;
import com.franmontiel.attributionpresenter.entities.License;
import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;

import gueei.binding.Command;
import gueei.binding.observables.StringObservable;

public class AboutSettingViewModel {
    /**
     * Bound text for the about view. It is set only by the constructor and never updated
     * afterwards.
     */
    public final StringObservable AboutTextView = new StringObservable();
    /**
     * Bound click command for the open-source-licenses entry. Nothing is cached, so every click
     * rebuilds the whole attribution list and a new dialog.
     */
    public final Command OpenSourceLicensesClick = new Command() {

        @Override
        public void Invoke(View target, Object... args) {
            // The clicked view's context is used both to build the presenter and to resolve the
            // dialog title string, so target must be non-null. The first entries are built by
            // hand, each with its own notice, license and website. The last entries are
            // definitions that the attribution library already ships, passed through
            // addAttributions in varargs form.
            new AttributionPresenter.Builder(target.getContext())
                    .addAttributions(
                            new Attribution.Builder("Android Support Libraries")
                                    .addCopyrightNotice("Copyright Google, Inc. All rights reserved.")
                                    .addLicense(License.APACHE)
                                    .setWebsite("https://developer.android.com/topic/libraries/support-library/index.html")
                                    .build()
                    )
                    .addAttributions(
                            new Attribution.Builder("AndroidBinding")
                                    .addCopyrightNotice("Copyright (c) 2010-2013 AndroidBinding committers")
                                    .addLicense(License.MIT)
                                    .setWebsite("https://github.com/gueei/AndroidBinding")
                                    .build()
                    )
                    .addAttributions(
                            new Attribution.Builder("Apache Commons Compress")
                                    .addCopyrightNotice("Copyright 2002-2018 The Apache Software Foundation")
                                    .addLicense(License.APACHE)
                                    .setWebsite("http://commons.apache.org/compress")
                                    .build()
                    )
                    .addAttributions(
                            new Attribution.Builder("Apache Commons IO")
                                    .addCopyrightNotice("Copyright 2002-2018 The Apache Software Foundation")
                                    .addLicense(License.APACHE)
                                    .setWebsite("http://commons.apache.org/io")
                                    .build()
                    )
                    .addAttributions(
                            new Attribution.Builder("HttpMime")
                                    .addCopyrightNotice("Copyright 2002-2018 The Apache Software Foundation")
                                    .addLicense(License.APACHE)
                                    .setWebsite("http://hc.apache.org/httpcomponents-client")
                                    .build()
                    )
                    .addAttributions(
                            new Attribution.Builder("JSON.simple")
                                    .addCopyrightNotice("Copyright 2006 The Json-simple project")
                                    .addLicense(License.APACHE)
                                    .setWebsite("http://code.google.com/p/json-simple")
                                    .build()
                    )
                    .addAttributions(
                            new Attribution.Builder("KSOAP2-ANDROID")
                                    .addCopyrightNotice("Copyright (c) 2009-2012 The ksoap2-android project")
                                    .addLicense(License.MIT)
                                    .setWebsite("http://simpligility.github.io/ksoap2-android")
                                    .build()
                    )
                    .addAttributions(
                            new Attribution.Builder("commons-lang3")
                                    .addCopyrightNotice("Copyright 2001-2018 The Apache Software Foundation")
                                    .addLicense(License.APACHE)
                                    .setWebsite("https://commons.apache.org/proper/commons-lang")
                                    .build()
                    )
                    .addAttributions(Library.OK_HTTP, Library.GSON)
                    .addAttributions(Library.BUTTER_KNIFE)
                    .build()
                    .showDialog(target.getContext().getString(R.string.open_source_licenses));
        }
    };

    /**
     * Fills the text eagerly, so Application.current() must already return the running application
     * whenever this view model is constructed.
     */
    public AboutSettingViewModel() {
        AboutTextView.set(getAboutText());
    }

    private String getAboutText() {
        final Application application = Application.current();
        // Joins name and version with an underscore. For example, name "Fiberizer" and version
        // "1.2" give "Fiberizer_1.2". Because this is string concatenation, a null part shows as
        // the literal text "null".
        return application.getAppName() + "_" + application.getVersionName();
    }


}
