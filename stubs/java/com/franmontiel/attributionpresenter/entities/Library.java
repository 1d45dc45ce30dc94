// Stand-in for the attribution dialog library's ready-made entries (com.franmontiel.attributionpresenter),
// which no package registry serves. Only the libraries the app names.
package com.franmontiel.attributionpresenter.entities;

public enum Library {
    OK_HTTP("OkHttp", "Copyright Square, Inc.", License.APACHE, "https://github.com/square/okhttp"),
    GSON("Gson", "Copyright Google Inc.", License.APACHE, "https://github.com/google/gson"),
    BUTTER_KNIFE("Butter Knife", "Copyright Jake Wharton", License.APACHE, "https://github.com/JakeWharton/butterknife");

    private final Attribution attribution;

    Library(String name, String copyrightNotice, License license, String website) {
        attribution = new Attribution.Builder(name)
                .addCopyrightNotice(copyrightNotice)
                .addLicense(license)
                .setWebsite(website)
                .build();
    }

    public Attribution getAttribution() {
        return attribution;
    }
}
