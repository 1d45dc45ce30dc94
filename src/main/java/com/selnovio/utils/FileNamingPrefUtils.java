/*
 * Stores and reads the settings that decide how measurement file names are built, all in one
 * private SharedPreferences group, and assembles a custom-style name from them. Every setting key
 * is a style's enum name followed by a parameter enum name. The constructor seeds an in-memory map
 * under the same keys, and its values are the fallbacks used when nothing has been saved. The
 * typed getters and savers read and write those keys. getFullNameCustomStyle reads the
 * custom-style settings through them, puts each enabled part in the slot its saved order gives it,
 * and joins the parts with the saved delimiter.
 */
package com.selnovio.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.sor.SorHandle;
import com.selnovio.sor.SorInfo;
import com.selnovio.utils.common.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class FileNamingPrefUtils {

    private static FileNamingPrefUtils instance;
    /**
     * Name of the preferences group that holds every setting of this class, including the chosen
     * style.
     */
    private static final String FILE_NAMING = "file_naming";
    private static final String FILE_NAMING_STYLE = "file_naming_style";
    private static final String DEFAULT_NAME = "default";
    /**
     * Returned by getFullNameCustomStyle when the joined name comes out empty.
     */
    private static final String DEFAULT_CUSTOM_NAME = "meas01";

    /**
     * Fallback value for each setting, keyed like the stored preferences (style name plus
     * parameter name); an int or boolean key missing here makes its getter throw on unboxing, and
     * one seeded with another type throws ClassCastException.
     */
    HashMap<String, Object> defaultParamMap;

    /**
     * SimpleDateFormat patterns picked by the stored DATE_FORMAT_POSITION, valid 0 to 5; position
     * 0 gives day-month-year with hyphens.
     */
    private String[] dateFormatValue = {"dd-MM-yyyy", "yyyy-MM-dd", "MM-dd-yyyy", "dd.MM.yyyy", "yyyy.MM.dd", "MM.dd.yyyy"};
    /**
     * Picked by TIME_FORMAT_POSITION, valid 0 to 3; any index outside the array throws when the
     * name is built.
     */
    private String[] timeFormatValue = {"HH-mm-ss", "HH-mm", "HH:mm:ss", "HH:mm"};

    /**
     * Parameter names for the default style; each is appended to the style name to form a key,
     * e.g. DEFAULTIS_ADD_DATE.
     */
    public enum DEFAULT_STYLE_PARAM {
        IS_ADD_DATE,
        IS_PULSE_WIDTH,
        IS_WAVELENGTH,
    }

    public enum VEEX_STYLE_PARAM {
        AUTO_SAVE_POSITION,
        IS_ASK_BEFORE,
        JOB_NAME,
        CABLE_NAME,
        FIBER_NAME,
        TEST_NAME,
        FIBER_INDEX,
        TEST_INDEX,
        INCREMENT_INDEX_POSITION,
        IS_INCREMENT_FIBER_ID
    }

    /**
     * Parameter names for the custom style; the name parts carry ids 0 to 6 in LIST_POSITIONS:
     * custom name 0, date 1, time 2, wavelength 3, pulse width 4, from/to 5, test 6.
     */
    public enum CUSTOM_STYLE_PARAM {
        DELIMITER_POSITION,
        CUSTOM_NAME,
        IS_CHECKED_CUSTOM_NAME,
        IS_CHECKED_DATE,
        DATE_FORMAT_POSITION,
        IS_CHECKED_TIME,
        TIME_FORMAT_POSITION,
        IS_CHECKED_WAVELENGTH,
        IS_CHECKED_PULSE_WIDTH,
        IS_CHECKED_FROM_TO,
        TEXT_FROM,
        TEXT_TO,
        IS_CHECKED_TEST,
        TEST_NUMBER,
        IS_CHECKED_TEST_SUB_FOLDER,
        LIST_POSITIONS,
    }

    /**
     * The value field, not the ordinal, is the number persisted for a style.
     */
    public enum FileNamingStyle {

        DEFAULT(0),
        VEEX(1),
        CUSTOM(2);

        public int value;

        FileNamingStyle(int value) {
            this.value = value;
        }

        /**
         * Maps a stored int back to the style carrying that value; any number no style carries,
         * such as 5, gives DEFAULT.
         */
        public static FileNamingStyle valueOf(int value) {
            for (FileNamingStyle style: FileNamingStyle.values()) {
                if (style.value == value) {
                    return style;
                }
            }
            return DEFAULT;
        }
    }

    /**
     * Creates the shared instance on the first call and returns that same one afterwards.
     */
    public static FileNamingPrefUtils getInstance() {
        if (instance == null) {
            instance = new FileNamingPrefUtils();
        }
        return instance;
    }

    /**
     * Seeds fallbacks for all three styles before any getter can run, since every getter depends
     * on these entries.
     */
    public FileNamingPrefUtils() {
        defaultParamMap = new HashMap<>();
        setDefaultStyleDefaultParam(defaultParamMap);
        setDefaultStyleVeexParam(defaultParamMap);
        setDefaultStyleCustomParam(defaultParamMap);
    }

    private Context getContext() {
        return Application.current().getApplicationContext();
    }

    //Style
    public FileNamingStyle getFileNamingStyle() {
        // With nothing saved, 0 is read and valueOf maps it to DEFAULT.
        int value = getContext().getSharedPreferences(FILE_NAMING, Context.MODE_PRIVATE).getInt(FILE_NAMING_STYLE, 0);
        return FileNamingStyle.valueOf(value);
    }

    public void saveFileNamingStyle(FileNamingStyle style) {
        // commit writes to storage synchronously before returning.
        getContext().getSharedPreferences(FILE_NAMING, Context.MODE_PRIVATE).edit()
                .putInt(FILE_NAMING_STYLE, style.value)
                .commit();
    }


    //Default
    private void setDefaultStyleDefaultParam(HashMap defaultParamMap) {
        defaultParamMap.put(FileNamingStyle.DEFAULT.name() + DEFAULT_STYLE_PARAM.IS_ADD_DATE, true);
        defaultParamMap.put(FileNamingStyle.DEFAULT.name() + DEFAULT_STYLE_PARAM.IS_PULSE_WIDTH, true);
        defaultParamMap.put(FileNamingStyle.DEFAULT.name() + DEFAULT_STYLE_PARAM.IS_WAVELENGTH, true);
    }

    //Veex
    private void setDefaultStyleVeexParam(HashMap defaultParamMap) {
        defaultParamMap.put(FileNamingStyle.VEEX.name() + VEEX_STYLE_PARAM.AUTO_SAVE_POSITION, 0);
        defaultParamMap.put(FileNamingStyle.VEEX.name() + VEEX_STYLE_PARAM.IS_ASK_BEFORE, true);

        defaultParamMap.put(FileNamingStyle.VEEX.name() + VEEX_STYLE_PARAM.JOB_NAME, "jobId");
        defaultParamMap.put(FileNamingStyle.VEEX.name() + VEEX_STYLE_PARAM.CABLE_NAME, "cableId");
        defaultParamMap.put(FileNamingStyle.VEEX.name() + VEEX_STYLE_PARAM.FIBER_NAME, "fiberId");
        defaultParamMap.put(FileNamingStyle.VEEX.name() + VEEX_STYLE_PARAM.TEST_NAME, "testId");

        defaultParamMap.put(FileNamingStyle.VEEX.name() + VEEX_STYLE_PARAM.FIBER_INDEX, 1);
        defaultParamMap.put(FileNamingStyle.VEEX.name() + VEEX_STYLE_PARAM.TEST_INDEX, 1);
        defaultParamMap.put(FileNamingStyle.VEEX.name() + VEEX_STYLE_PARAM.INCREMENT_INDEX_POSITION, 0);
        defaultParamMap.put(FileNamingStyle.VEEX.name() + VEEX_STYLE_PARAM.IS_INCREMENT_FIBER_ID, true);
    }

    private void setDefaultStyleCustomParam(HashMap defaultParamMap) {
        // DELIMITER_POSITION indexes the file_naming_delimeter string array resource when the name
        // is built.
        defaultParamMap.put(FileNamingStyle.CUSTOM.name() + CUSTOM_STYLE_PARAM.DELIMITER_POSITION, 0);

        defaultParamMap.put(FileNamingStyle.CUSTOM.name() + CUSTOM_STYLE_PARAM.CUSTOM_NAME, DEFAULT_NAME);
        defaultParamMap.put(FileNamingStyle.CUSTOM.name() + CUSTOM_STYLE_PARAM.IS_CHECKED_CUSTOM_NAME, true);

        defaultParamMap.put(FileNamingStyle.CUSTOM.name() + CUSTOM_STYLE_PARAM.IS_CHECKED_DATE, true);
        defaultParamMap.put(FileNamingStyle.CUSTOM.name() + CUSTOM_STYLE_PARAM.DATE_FORMAT_POSITION, 0);

        defaultParamMap.put(FileNamingStyle.CUSTOM.name() + CUSTOM_STYLE_PARAM.IS_CHECKED_TIME, true);
        defaultParamMap.put(FileNamingStyle.CUSTOM.name() + CUSTOM_STYLE_PARAM.TIME_FORMAT_POSITION, 0);

        defaultParamMap.put(FileNamingStyle.CUSTOM.name() + CUSTOM_STYLE_PARAM.IS_CHECKED_WAVELENGTH, true);
        defaultParamMap.put(FileNamingStyle.CUSTOM.name() + CUSTOM_STYLE_PARAM.IS_CHECKED_PULSE_WIDTH, true);

        defaultParamMap.put(FileNamingStyle.CUSTOM.name() + CUSTOM_STYLE_PARAM.IS_CHECKED_FROM_TO, true);
        defaultParamMap.put(FileNamingStyle.CUSTOM.name() + CUSTOM_STYLE_PARAM.TEXT_FROM, "from");
        defaultParamMap.put(FileNamingStyle.CUSTOM.name() + CUSTOM_STYLE_PARAM.TEXT_TO, "to");

        defaultParamMap.put(FileNamingStyle.CUSTOM.name() + CUSTOM_STYLE_PARAM.TEST_NUMBER, 1);
        defaultParamMap.put(FileNamingStyle.CUSTOM.name() + CUSTOM_STYLE_PARAM.IS_CHECKED_TEST, true);
        defaultParamMap.put(FileNamingStyle.CUSTOM.name() + CUSTOM_STYLE_PARAM.IS_CHECKED_TEST_SUB_FOLDER, true);

        // Stored as text; this default puts part id i in slot i, so parts appear as custom name,
        // date, time, wavelength, pulse width, from/to, test.
        defaultParamMap.put(FileNamingStyle.CUSTOM.name() + CUSTOM_STYLE_PARAM.LIST_POSITIONS, "[0,1,2,3,4,5,6]");
    }

    //Param
    public String getTextParam(FileNamingStyle style, String param) {
        // With nothing saved, returns the seeded fallback, or null if the key was never seeded.
        return getContext().getSharedPreferences(FILE_NAMING, Context.MODE_PRIVATE).getString(style.name() + param, (String) defaultParamMap.get(style.name()+param));
    }

    public void saveTextParam(FileNamingStyle style, String param, String value) {
        getContext().getSharedPreferences(FILE_NAMING, Context.MODE_PRIVATE).edit()
                .putString(style.name() + param, value)
                .commit();
    }

    public int getIntParam(FileNamingStyle style, String param) {
        // The fallback is unboxed from the map, so the key must be seeded with an Integer.
        return getContext().getSharedPreferences(FILE_NAMING, Context.MODE_PRIVATE).getInt(style.name() + param, (int) defaultParamMap.get(style.name()+param));
    }

    public void saveIntParam(FileNamingStyle style, String param, int value) {
        getContext().getSharedPreferences(FILE_NAMING, Context.MODE_PRIVATE).edit()
                .putInt(style.name() + param, value)
                .commit();
    }

    /**
     * Saves a number typed in a field: empty text is stored as 0, and text that does not parse as
     * an int (a lone sign, a value past the int range) is not saved, so the stored value stays.
     */
    public void saveIntParamFromText(FileNamingStyle style, String param, String text) {
        try {
            saveIntParam(style, param, text.isEmpty() ? 0 : Integer.parseInt(text));
        } catch (NumberFormatException e) {
            // not a whole int yet; keep the stored value
        }
    }

    public boolean getBooleanParam(FileNamingStyle style, String param) {
        // style + param uses the enum's string form, which equals name() here, so the key matches
        // the one saveBooleanParam writes.
        return getContext().getSharedPreferences(FILE_NAMING, Context.MODE_PRIVATE).getBoolean(style + param, (boolean) defaultParamMap.get(style+param));
    }

    public void saveBooleanParam(FileNamingStyle style, String param, boolean value) {
        getContext().getSharedPreferences(FILE_NAMING, Context.MODE_PRIVATE).edit()
                .putBoolean(style.name() + param, value)
                .commit();
    }

    public int[] getIntArrayParam(FileNamingStyle style, String param) {
        String value = getContext().getSharedPreferences(FILE_NAMING, Context.MODE_PRIVATE).getString(style + param, (String) defaultParamMap.get(style+param));
        // Arrays.toString writes spaces after commas, so brackets and all whitespace are stripped
        // before splitting: "[2, 0, 1]" becomes "2,0,1", then {2, 0, 1}.
        value = value.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\s","");
        String[] valuesStr = value.split(",");
        int[] values = new int[valuesStr.length];
        for (int i=0; i<valuesStr.length; i++) {
            values[i] = Integer.parseInt(valuesStr[i]);
        }
        return values;
    }

    public void saveIntArrayParam(FileNamingStyle style, String param, int[] value) {
        getContext().getSharedPreferences(FILE_NAMING, Context.MODE_PRIVATE).edit()
                .putString(style.name() + param, Arrays.toString(value))
                .commit();
    }

    /**
     * Preview name: wavelength and pulse width use fixed sample text, and a test-number folder is
     * prefixed when that option is on.
     */
    public String getFullNameCustomStyleSample() {
        return getFullNameCustomStyle(null, true);
    }

    /**
     * Name without measurement data; enabled wavelength and pulse width parts become empty
     * strings.
     */
    public String getFullNameCustomStyleNotSorData() {
        return getFullNameCustomStyle(null, false);
    }

    /**
     * Name whose wavelength and pulse width parts are read from the given handle.
     */
    public String getFullNameCustomStyleSorData(SorHandle handle) {
        return getFullNameCustomStyle(handle, false);
    }

    /**
     * Each enabled part goes into the slot that LIST_POSITIONS assigns its id, and
     * StringUtils.join then joins the slots with the delimiter; with the seeded defaults in sample
     * mode the parts run default, date, time, 1310nm, 6ns, from-delimiter-to, 1, with 1/ in front.
     */
    private String getFullNameCustomStyle(SorHandle handle, boolean isSample) {
        int[] listPositions = getIntArrayParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.LIST_POSITIONS.name());
        int delimeterPosition = getIntParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.DELIMITER_POSITION.name());
        // The stored position indexes the delimiter resource array; a position past its end
        // throws.
        String delimeter = getContext().getResources().getStringArray(R.array.file_naming_delimeter)[delimeterPosition];

        // One slot per part id 0 to 6; slots of unchecked parts are still null when passed to the
        // join.
        String[] arrayParam = new String[7];
        if (getBooleanParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.IS_CHECKED_CUSTOM_NAME.name())) {
            String value = getTextParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.CUSTOM_NAME.name());
            // The slot is the index where id 0 sits in listPositions, e.g. [2,0,1,3,4,5,6] puts
            // the custom name in slot 1.
            arrayParam[getPosFullNameCustomStyle(listPositions, 0)] = value;
        }
        if (getBooleanParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.IS_CHECKED_DATE.name())) {
            int dateFormatPosition = getIntParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.DATE_FORMAT_POSITION.name());
            String value = getDateOnFormat(dateFormatValue[dateFormatPosition]);
            arrayParam[getPosFullNameCustomStyle(listPositions, 1)] = value;
        }
        if (getBooleanParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.IS_CHECKED_TIME.name())) {
            int timeFormatPosition = getIntParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.TIME_FORMAT_POSITION.name());
            String value = getDateOnFormat(timeFormatValue[timeFormatPosition]);
            arrayParam[getPosFullNameCustomStyle(listPositions, 2)] = value;
        }
        if (getBooleanParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.IS_CHECKED_WAVELENGTH.name())) {
            String value = "";

            // Outside sample mode a null handle leaves this part an empty string; the nominal
            // wavelength is truncated to an int before nm is appended.
            if (!isSample) {
                if (handle != null) {
                    int wavelength = (int)SorInfo.getNominalWavelength(handle);
                    value = wavelength + "nm";
                }
            } else {
                value = "1310nm";
            }
            arrayParam[getPosFullNameCustomStyle(listPositions, 3)] = value;
        }
        if (getBooleanParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.IS_CHECKED_PULSE_WIDTH.name())) {
            String value = "";

            if (!isSample) {
                if (handle != null) {
                    int pluseWidth = (int)SorInfo.getPulseWidth(handle);
                    value = pluseWidth + "ns";
                }
            } else {
                value = "6ns";
            }
            arrayParam[getPosFullNameCustomStyle(listPositions, 4)] = value;
        }
        if (getBooleanParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.IS_CHECKED_FROM_TO.name())) {
            String from = getTextParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.TEXT_FROM.name());
            String to = getTextParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.TEXT_TO.name());
            // From and to form a single part, split by the same delimiter as the whole name.
            String value = from + delimeter + to;
            arrayParam[getPosFullNameCustomStyle(listPositions, 5)] = value;
        }
        if (getBooleanParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.IS_CHECKED_TEST.name())) {
            int numberTest = getIntParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.TEST_NUMBER.name());
            arrayParam[getPosFullNameCustomStyle(listPositions, 6)] = String.valueOf(numberTest);
        }
        String param = StringUtils.join(delimeter, arrayParam);
        // Only the sample gets the test-number folder prefix, e.g. test number 3 gives 3/ followed
        // by the name.
        if (isSample) {
            boolean isCheckedTestSubfolder = getBooleanParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.IS_CHECKED_TEST_SUB_FOLDER.name());
            if(isCheckedTestSubfolder) {
                int indexTest = getIntParam(FileNamingStyle.CUSTOM, CUSTOM_STYLE_PARAM.TEST_NUMBER.name());
                param = indexTest + "/" + param;
            }
        }


        // Whenever isNotEmpty rejects the joined result, the fixed name meas01 is returned
        // instead.
        return StringUtils.isNotEmpty(param) ? param : DEFAULT_CUSTOM_NAME;
    }

    /**
     * True only when the custom style is current and the wavelength or pulse width part, or both,
     * is switched off; with both on, or any other style, it is false.
     */
    public boolean isAddIndexInCustomStyle() {
        boolean isCustomStyle = getFileNamingStyle().equals(FileNamingPrefUtils.FileNamingStyle.CUSTOM);
        boolean isChecedWavelength = getBooleanParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.IS_CHECKED_WAVELENGTH.name());
        boolean isChecedPluseWidth = getBooleanParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.IS_CHECKED_PULSE_WIDTH.name());

        return isCustomStyle && (!isChecedWavelength || !isChecedPluseWidth);
    }

    /**
     * Returns the first index holding value; if value is absent, it returns 0, so that part writes
     * into slot 0.
     */
    private int getPosFullNameCustomStyle(int[] listPositions, int value) {
        int pos = 0;
        for (int i=0; i<listPositions.length; i++) {
            if (listPositions[i] == value) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    private String getDateOnFormat(String format) {
        // A new formatter for each call, using the default locale and time zone, formats the
        // current moment.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        return simpleDateFormat.format(new Date());
    }
}
