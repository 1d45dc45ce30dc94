/*
 * Builds the settings menu's categories, keeps the current one marked Selected, and remembers it
 * in start-screen storage so it is restored next time. SelectCategory saves the position, updates
 * the flags, and then broadcasts ShowItemSettings. ShowMenu opens the drawer of the hosting
 * MainActivity.
 */
package com.selnovio.fiberizer.viewmodels.setting;

import android.content.Context;
import android.view.View;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.activities.tablet.MainActivity;
import com.selnovio.fiberizer.storage.StartScreenStorage;
import com.selnovio.fiberizer.viewmodels.AndroidBindingUtils;
import com.selnovio.fiberizer.viewmodels.IconTextViewModel;

import gueei.binding.Command;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.observables.BooleanObservable;

import java.util.ArrayList;
import java.util.List;

public class SettingsCategoriesViewModel {
    /**
     * Filled once in the constructor, in the same order as the SettingScreenItem positions.
     */
    public final ArrayListObservable<SettingsCategoryViewModel> Categories = new ArrayListObservable<>(SettingsCategoryViewModel.class);
    public final Command SelectCategory = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            // The first argument must be the clicked category; anything else throws
            // ClassCastException.
            SettingsCategoryViewModel category = (SettingsCategoryViewModel) args[0];
            startScreenStorage.saveStartSettingScreen(category.settingScreenItem.position());
            selectCategory(category.settingScreenItem);
            BroadcastCommands.ShowItemSettings.send(this);
        }
    };
    /**
     * The view's context must be a MainActivity, or the cast throws.
     */
    public final Command ShowMenu = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            ((MainActivity) view.getContext()).showDrawer(true);
        }
    };

    /**
     * Field initializers run before the constructor body, so storage is ready when the constructor
     * reads the start screen.
     */
    private StartScreenStorage startScreenStorage = Application.current().getStorageProvider().provideStartScreenStorage();

    public SettingsCategoriesViewModel(Context context){
        Categories.setAll(buildCategoriesList());
        // The stored position doubles as the enum index: a stored 5 selects HELP, while a value
        // outside 0..7 throws ArrayIndexOutOfBoundsException.
        selectCategory(SettingScreenItem.values()[startScreenStorage.getStartSettingScreen()]);
    }


    /**
     * Sets Selected true only for the category of the given item and false for all the rest. An
     * item not in the list leaves every flag false.
     */
    public void selectCategory(SettingScreenItem settingScreenItem){
        for (SettingsCategoryViewModel category: Categories) {
            AndroidBindingUtils.setIfDiffers(category.Selected, category.settingScreenItem == settingScreenItem);
        }
    }

    private List<SettingsCategoryViewModel> buildCategoriesList() {
        List<SettingsCategoryViewModel> categories = new ArrayList<>();
        categories.add(new SettingsCategoryViewModel(R.drawable.interface_settings_category,
                Application.current().getString(R.string.interface_category), SettingScreenItem.INTERFACE));
        categories.add(new SettingsCategoryViewModel(R.drawable.data_sources_settings_category,
                Application.current().getString(R.string.data_sources_category), SettingScreenItem.DATA_SOURCE));
        categories.add(new SettingsCategoryViewModel(R.drawable.measurement_settings_category,
                Application.current().getString(R.string.measurement_category), SettingScreenItem.MEASUREMENT));
        categories.add(new SettingsCategoryViewModel(R.drawable.file_list_scope,
                Application.current().getString(R.string.setting_scope), SettingScreenItem.FIBER_SCOPE));
        categories.add(new SettingsCategoryViewModel(R.drawable.save_setting,
                Application.current().getString(R.string.file_naming), SettingScreenItem.FILE_NAMING));
        categories.add(new SettingsCategoryViewModel(R.drawable.user_guide,
                Application.current().getString(R.string.help), SettingScreenItem.HELP));
        categories.add(new SettingsCategoryViewModel(R.drawable.ic_bug_report_24,
                Application.current().getString(R.string.diagnostic), SettingScreenItem.DIAGNOSTIC));
        // ABOUT gets 0 instead of a drawable resource ID.
        categories.add(new SettingsCategoryViewModel(0,
                Application.current().getString(R.string.about), SettingScreenItem.ABOUT));
        return categories;
    }

    /**
     * A menu entry: its icon and text come from IconTextViewModel, plus the Selected flag and the
     * screen the entry stands for.
     */
    private static class SettingsCategoryViewModel extends IconTextViewModel {
        public final BooleanObservable Selected = new BooleanObservable(false);
        public SettingScreenItem settingScreenItem;

        private SettingsCategoryViewModel(int iconResID, String text, SettingScreenItem settingScreenItem) {
            super(iconResID, text);
            this.settingScreenItem = settingScreenItem;
        }
    }
}
