/*
 * Derives the four folder names of a job/cable/fiber/test path from the VEEX naming preferences
 * and advances the numeric counter behind them. One boolean preference picks which level is
 * numbered: when set, the fiber name carries FIBER_INDEX; otherwise the test name carries
 * TEST_INDEX, and incrementVeexName bumps that same counter. Calling getAutoVeexFolder and then
 * incrementVeexName yields successive names. Both read the flag separately, so changing it between
 * the calls advances the other counter.
 */
package com.selnovio.filesystem.veex;

import com.selnovio.utils.FileNamingPrefUtils;

public class VeexNamingGenerator {

    private static VeexNamingGenerator instance;

    /**
     * Lazily creates one shared instance; synchronized so that concurrent first calls cannot
     * create two.
     */
    public static synchronized VeexNamingGenerator getInstance() {
        if (instance == null) {
            instance = new VeexNamingGenerator();
        }

        return instance;
    }

    /**
     * Returns {@link VeexFileHelper.VeexFolder} with {@link String} fields, that depend on shared preferences
     *
     * @return {@link VeexFileHelper.VeexFolder}
     */
    public VeexFileHelper.VeexFolder getAutoVeexFolder() {
        String jobFolderName;
        String cableFolderName;
        String fiberFolderName;
        String testFolderName;

        // generate folder names depending on preferences
        FileNamingPrefUtils pref = FileNamingPrefUtils.getInstance();

        jobFolderName = pref.getTextParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.JOB_NAME.name());
        cableFolderName = pref.getTextParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.CABLE_NAME.name());
        fiberFolderName = pref.getTextParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.FIBER_NAME.name());
        testFolderName = pref.getTextParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.TEST_NAME.name());

        // Only one name gets a prefix. With the flag set and FIBER_INDEX 3, fiber name F becomes
        // 3-F and the test name stays as stored. With the flag cleared and TEST_INDEX 7, test name
        // T becomes 7-T.
        if (pref.getBooleanParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.IS_INCREMENT_FIBER_ID.name())) {
            fiberFolderName = pref.getIntParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.FIBER_INDEX.name()) + "-" + fiberFolderName;
        } else {
            testFolderName = pref.getIntParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.TEST_INDEX.name()) + "-" + testFolderName;
        }

        return new VeexFileHelper.VeexFolder(jobFolderName, cableFolderName, fiberFolderName, testFolderName);
    }

    public void incrementVeexName() {
        FileNamingPrefUtils pref = FileNamingPrefUtils.getInstance();

        // Must read the same flag as getAutoVeexFolder, so that the counter shown in the name is
        // the one advanced.
        if (pref.getBooleanParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.IS_INCREMENT_FIBER_ID.name())) {
            int nFiberIndex = pref.getIntParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.FIBER_INDEX.name());
            pref.saveIntParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.FIBER_INDEX.name(), nFiberIndex + 1);
        } else {
            int nTestIndex = pref.getIntParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.TEST_INDEX.name());
            pref.saveIntParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.TEST_INDEX.name(), nTestIndex + 1);
        }
    }
}
