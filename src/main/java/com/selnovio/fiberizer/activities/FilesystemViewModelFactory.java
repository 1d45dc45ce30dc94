/*
 * Builds the filesystem view models for the document screen and the three report screens. Each
 * public factory combines the caller's context, UserInteractionBlocker and ServicesContainer with
 * a new list of service entries, a MIME-type filter, a new UniqueNamesGenerator and new dialog
 * askers. The three report factories differ only in the single MIME type they filter on, while the
 * document factory accepts six types. makeEntriesList looks up every entry's service in the shared
 * ServicesContainer by scheme, so every view model gets the same services in the same order.
 */
package com.selnovio.fiberizer.activities;

import android.content.Context;

import com.selnovio.fiberizer.MimeTypes;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.UserInteractionBlocker;
import com.selnovio.fiberizer.viewmodels.DocumentScreenFilesystemViewModel;
import com.selnovio.fiberizer.viewmodels.FilesystemViewModel;
import com.selnovio.fiberizer.viewmodels.ReportsScreenFilesystemViewModel;
import com.selnovio.filesystem.Service;
import com.selnovio.filesystem.ServicesContainer;
import com.selnovio.utils.common.ExceptionsUtils;

import java.util.ArrayList;
import java.util.List;

public class FilesystemViewModelFactory
{
    /**
     * Report view model whose file list is limited to SOR files. The filter is the only argument
     * that differs from the scope and OPM variants below, so any other change to the wiring has to
     * be made in all three.
     */
    public static ReportsScreenFilesystemViewModel makeReportsScreenFilesystemViewMode(Context context,
                                                                                       UserInteractionBlocker userInteractionBlocker,
                                                                                       final ServicesContainer servicesContainer) {
        return new ReportsScreenFilesystemViewModel(
                makeEntriesList(context, servicesContainer),
                MimeTypesFilesFilter.make(MimeTypes.SOR_FILE),
                new UniqueNamesGenerator(),
                new DialogNewFolderNameAsker(context),
                new DialogNewNodeNameAsker(context),
                new DialogNodeDeletionUserPermissionsAsker(context),
                userInteractionBlocker,
                context);
    }

    /**
     * Same wiring as the SOR variant, but the file list is restricted to scope files.
     */
    public static ReportsScreenFilesystemViewModel makeReportsScopeScreenFilesystemViewMode(Context context,
                                                                                             UserInteractionBlocker userInteractionBlocker,
                                                                                             final ServicesContainer servicesContainer) {
        return new ReportsScreenFilesystemViewModel(
                makeEntriesList(context, servicesContainer),
                MimeTypesFilesFilter.make(MimeTypes.SCOPE_FILE),
                new UniqueNamesGenerator(),
                new DialogNewFolderNameAsker(context),
                new DialogNewNodeNameAsker(context),
                new DialogNodeDeletionUserPermissionsAsker(context),
                userInteractionBlocker,
                context);
    }

    /**
     * Same wiring again, restricted to OPM files.
     */
    public static ReportsScreenFilesystemViewModel makeReportsOpmScreenFilesystemViewMode(Context context,
                                                                                          UserInteractionBlocker userInteractionBlocker,
                                                                                          final ServicesContainer servicesContainer) {
        return new ReportsScreenFilesystemViewModel(
                makeEntriesList(context, servicesContainer),
                MimeTypesFilesFilter.make(MimeTypes.OPM_FILE),
                new UniqueNamesGenerator(),
                new DialogNewFolderNameAsker(context),
                new DialogNewNodeNameAsker(context),
                new DialogNodeDeletionUserPermissionsAsker(context),
                userInteractionBlocker,
                context);
    }

    public static DocumentScreenFilesystemViewModel makeDocumentScreenFilesystemViewModel(Context context,
                                                                                           UserInteractionBlocker userInteractionBlocker,
                                                                                           final ServicesContainer servicesContainer) {
        // Only this factory checks the context up front, so a null context fails here and names
        // the argument. The report factories instead fail with a NullPointerException at the first
        // use of the context while building the entries.
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        // The filter accepts all six MIME types listed here, a superset of each report screen's
        // single type.
        return new DocumentScreenFilesystemViewModel(
                makeEntriesList(context, servicesContainer),
                MimeTypesFilesFilter.make(MimeTypes.SOR_FILE,
                        MimeTypes.SOR_REPORT_FILE,
                        MimeTypes.REPORT_FILE,
                        MimeTypes.SCOPE_FILE,
                        MimeTypes.OPM_FILE,
                        MimeTypes.LMAP_FILE),
                new UniqueNamesGenerator(),
                new DialogNewFolderNameAsker(context),
                new DialogNewNodeNameAsker(context),
                new DialogNodeDeletionUserPermissionsAsker(context),
                userInteractionBlocker,
                context);
    }

    /**
     * A new mutable list is built on every call, so view models never share one list. The add
     * order (cloud, local, jobs) is the order in which the entries reach the view model.
     */
    private static List<FilesystemViewModel.ServiceEntry> makeEntriesList(Context context, ServicesContainer servicesContainer) {
        List<FilesystemViewModel.ServiceEntry> entries = new ArrayList<>();

        entries.add(makeCloudApiEntry(context, servicesContainer));
        entries.add(makeFilesystemEntry(context, servicesContainer));
        entries.add(makeVeexFilesystemEntry(context, servicesContainer));

        return entries;
    }

    private static FilesystemViewModel.ServiceEntry makeFilesystemEntry(Context context, ServicesContainer servicesContainer) {
        // The service is found by exact scheme string, so this literal must match the scheme the
        // local service is registered under in the container.
        Service service = servicesContainer.getServiceForScheme("com-selnovio-filesystem-local");

        String name = context.getString(R.string.local_files);

        // Each entry carries a service, a display name, a normal and a grayscale icon resource,
        // and a final flag. The flag is false here and for the jobs entry.
        return new FilesystemViewModel.ServiceEntry(service, name, R.drawable.file_list_local,
                R.drawable.file_list_local_grayscale, false);
    }

    private static FilesystemViewModel.ServiceEntry makeVeexFilesystemEntry(Context context, ServicesContainer servicesContainer) {
        Service service = servicesContainer.getServiceForScheme("com-selnovio-jobs");

        String name = context.getString(R.string.veex_system);

        return new FilesystemViewModel.ServiceEntry(service, name, R.drawable.file_list_veex,
                R.drawable.file_list_veex_grayscale, false);
    }

    private static FilesystemViewModel.ServiceEntry makeCloudApiEntry(Context context, ServicesContainer servicesContainer) {
        // Uses the same exact-scheme lookup as the other entries, here with the "cloudapi" scheme.
        Service service = servicesContainer.getServiceForScheme("cloudapi");

        String name = context.getString(R.string.fiberizer_cloud);

        // This is the only entry that passes true as the last ServiceEntry argument.
        return new FilesystemViewModel.ServiceEntry(service, name, R.drawable.file_list_cloud,
                R.drawable.file_list_cloud_grayscale, true);
    }
}
