package com.selnovio.filesystem.veex;

import com.selnovio.fiberizer.Application;

import java.io.File;

/**
 * <p>
 * Extracted to performs operations with files and folders
 */
public class VeexFileHelper {

    public static final String LINK_MAP_NAME = "V-Scout";
    public static final String REPORT_NAME = "report";
    private static VeexFileHelper instance;

    /**
     * Lazily created; synchronized so concurrent first calls share one instance.
     */
    public static synchronized VeexFileHelper getInstance() {
        if (instance == null) {
            instance = new VeexFileHelper();
        }

        return instance;
    }

    /**
     * <p>
     * Creates a new {@link File} and appends a counter to folder name if it exist (UUID1(1))
     */
    public File createUniqueFolder(String path) {
        // Tries path, then path(1), path(2), and so on until a name is not an existing directory.
        // If "/x/J" and "/x/J(1)" are folders, the result is "/x/J(2)". The folder is not created,
        // and an ordinary file with the name stops the search.
        int count = 0;
        File file = new File(path);
        while (file.exists() && file.isDirectory()){
            count++;
            file = new File(path + "(" + count+")");
        }
        return file;
    }

    /**
     * <p>
     * Check folder and clean files in it
     */
    public void createOrCleanFolder(File folder) {
        // An existing folder keeps itself but loses its direct children. A non-empty subfolder
        // cannot be removed by File.delete and is left in place.
        if (!isExistFolder(folder)) {
            folder.mkdirs();
        } else {
            deleteFilesFromFolder(folder);
        }
    }

    /**
     * <p>
     * Check folder
     */
    public boolean isExistFolder(File folder) {
        return folder.exists();
    }


    // private

    private void deleteFilesFromFolder(File folder) {
        File[] contents = folder.listFiles();
        if (contents == null) {
            return;
        }
        for (File content : contents) {
            content.delete();
        }
    }

    /**
     * Class includes folder name used to create path according given pattern
     */
    public static class VeexFolder {

        public VeexFolder(String jobId, String cableId, String fiberId, String testId) {
            this.jobId = jobId;
            this.cableId = cableId;
            this.fiberId = fiberId;
            this.testId = testId;
        }

        private String jobId;
        private String cableId;
        private String fiberId;
        private String testId;

        public String getJobId() {
            return jobId;
        }

        public String getCableId() {
            return cableId;
        }

        public String getFiberId() {
            return fiberId;
        }

        public String getTestId() {
            return testId;
        }

        /**
         * Generates path according given pattern
         *
         * @return {@link String} path according given pattern
         */
        public String generateVeexFolderPath() {
            // The path always ends with a separator, e.g. <jobs folder>/J/C/F/T/.
            return Application.current().getDataJobsFolderPath().getAbsolutePath()
                    + File.separator + getJobId()
                    + File.separator + getCableId()
                    + File.separator + getFiberId()
                    + File.separator + getTestId()
                    + File.separator;
        }
    }
}
