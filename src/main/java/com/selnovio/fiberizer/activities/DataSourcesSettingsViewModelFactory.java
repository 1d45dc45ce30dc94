/*
 * Builds the data-sources settings view model from the services container. It looks up the local
 * filesystem and cloud services by their registered scheme names and pairs each with a localized
 * label, a colour icon and a grayscale icon. It also passes a dialog-based login asker and the
 * cloud login store.
 */
package com.selnovio.fiberizer.activities;

import android.content.Context;

import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.viewmodels.setting.DataSourcesSettingsViewModel;
import com.selnovio.filesystem.Service;
import com.selnovio.filesystem.ServicesContainer;
import com.selnovio.utils.common.ExceptionsUtils;
import com.selnovio.utils.common.LoginPasswordStore;

public class DataSourcesSettingsViewModelFactory
{
    public static DataSourcesSettingsViewModel makeDataSourcesSettingsViewModel(Context context, ServicesContainer servicesContainer,
                                                                                      LoginPasswordStore cloudLoginStore)
    {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        // cloudLoginStore is not checked here and is passed on as given.
        ExceptionsUtils.throwIfArgumentIsNull(servicesContainer, "container");

        return new DataSourcesSettingsViewModel(context,
                                                makeFilesystemEntry(context, servicesContainer),
                                                makeCloudApiEntry(context, servicesContainer),
                                                new DialogLoginPasswordAsker(context),
                                                cloudLoginStore);
    }

    private static DataSourcesSettingsViewModel.ServiceEntry makeFilesystemEntry(Context context, ServicesContainer servicesContainer)
    {
        // The scheme must match the name registered in ServicesContainerFactory, or the entry gets
        // whatever getServiceForScheme returns for an unknown name.
        Service service = servicesContainer.getServiceForScheme("com-selnovio-filesystem-local");
        String name = context.getString(R.string.local_files);

        // Each entry carries two drawables, full colour and grayscale, so the view can show the
        // source in either state.
        return new DataSourcesSettingsViewModel.ServiceEntry(service, name, R.drawable.file_list_local, R.drawable.file_list_local_grayscale);
    }

    private static DataSourcesSettingsViewModel.ServiceEntry makeCloudApiEntry(Context context, ServicesContainer servicesContainer)
    {
        Service service = servicesContainer.getServiceForScheme("cloudapi");
        String name = context.getString(R.string.fiberizer_cloud);
        return new DataSourcesSettingsViewModel.ServiceEntry(service, name, R.drawable.file_list_cloud, R.drawable.file_list_cloud_grayscale);
    }
}
