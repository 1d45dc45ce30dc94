/*
 * Builds the ServicesContainer with three services: a local filesystem rooted at the data folder,
 * a cloud service that reads credentials from the given login store, and a jobs filesystem rooted
 * at the jobs directory. Each service gets its own extension or type mapper from
 * TypesMappersFactory. The registered names are the schemes other code uses to look the services
 * up.
 */
package com.selnovio.fiberizer;

import com.selnovio.filesystem.Service;
import com.selnovio.filesystem.ServicesContainer;
import com.selnovio.filesystem.cloudapi.CloudService;
import com.selnovio.filesystem.local.Filesystem;
import com.selnovio.filesystem.veex.JobSystem;
import com.selnovio.utils.common.ExceptionsUtils;
import com.selnovio.utils.common.LoginPasswordStore;
import com.selnovio.utils.net.SSLChecksDisabler;

import java.io.File;

public class ServicesContainerFactory
{
    enum ODataServiceType
    {
        Release,
        Debug
    }

    private static void disableSSLChecks(){
        try
        {
            SSLChecksDisabler.disableSSLChecks();
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Was unable to disable SSL checks", e);
        }
    }

    public static ServicesContainer makeServicesContainer(File dataFolderPath, LoginPasswordStore settingsSource, File jobsDirectory)
    {
        // Only dataFolderPath is checked here; a null jobsDirectory fails later with a
        // NullPointerException at getAbsolutePath.
        ExceptionsUtils.throwIfArgumentIsNull(dataFolderPath, "dataFolderPath");

        ServicesContainer servicesContainer = new ServicesContainer();

        Service filesystemService = new Filesystem(dataFolderPath.getAbsolutePath(), TypesMappersFactory.makeExtensionToMimeTypesMapper());
        // EntryActivity and DataSourcesSettingsViewModelFactory use this same scheme string, so a
        // rename must be made in every place.
        servicesContainer.registerService("com-selnovio-filesystem-local", filesystemService, ServicesContainer.ServiceRole.PreferredLocalService);

        servicesContainer.registerService("cloudapi",
                new CloudService(settingsSource, TypesMappersFactory.makeCloudEntityTypeToMimeTypesMapper()));

        Service jobsService = new JobSystem(jobsDirectory.getAbsolutePath(), TypesMappersFactory.makeVeexExtensionToMimeTypesMapper());
        // The local filesystem and the jobs service both register with the PreferredLocalService
        // role. Which of them getServiceForRole returns is decided inside ServicesContainer.
        servicesContainer.registerService("com-selnovio-jobs", jobsService, ServicesContainer.ServiceRole.PreferredLocalService);

        return servicesContainer;
    }

}
