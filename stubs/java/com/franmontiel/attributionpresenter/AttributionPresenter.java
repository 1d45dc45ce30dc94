// Stand-in for the attribution dialog library (com.franmontiel.attributionpresenter), which no
// package registry serves: a dialog listing each library the app hands it with its copyright
// notices and licences. Tapping an entry opens its website.
package com.franmontiel.attributionpresenter;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.franmontiel.attributionpresenter.entities.Attribution;
import com.franmontiel.attributionpresenter.entities.Library;
import com.franmontiel.attributionpresenter.entities.License;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AttributionPresenter {
    private final Context context;
    private final List<Attribution> attributions;

    private AttributionPresenter(Context context, List<Attribution> attributions) {
        this.context = context;
        this.attributions = attributions;
    }

    public void showDialog(String title) {
        String[] items = new String[attributions.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = describe(attributions.get(i));
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items, (dialog, which) -> openWebsite(attributions.get(which).getWebsite()))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    private static String describe(Attribution attribution) {
        StringBuilder text = new StringBuilder(attribution.getName());
        for (String notice : attribution.getCopyrightNotices()) {
            text.append('\n').append(notice);
        }
        for (License license : attribution.getLicenses()) {
            text.append('\n').append(license.getName());
        }
        return text.toString();
    }

    private void openWebsite(String website) {
        if (TextUtils.isEmpty(website)) {
            return;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(website)));
        } catch (ActivityNotFoundException e) {
            // no browser: the entry stays listed only
        }
    }

    public static class Builder {
        private final Context context;
        private final List<Attribution> attributions = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addAttributions(Attribution... attributions) {
            this.attributions.addAll(Arrays.asList(attributions));
            return this;
        }

        public Builder addAttributions(Library... libraries) {
            for (Library library : libraries) {
                attributions.add(library.getAttribution());
            }
            return this;
        }

        public AttributionPresenter build() {
            return new AttributionPresenter(context, new ArrayList<>(attributions));
        }
    }
}
