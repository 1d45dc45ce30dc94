// Stand-in for the attribution dialog library's licence type (com.franmontiel.attributionpresenter),
// which no package registry serves. Only the licences the app names.
package com.franmontiel.attributionpresenter.entities;

public enum License {
    APACHE("Apache License 2.0", "https://www.apache.org/licenses/LICENSE-2.0"),
    MIT("MIT License", "https://opensource.org/licenses/MIT");

    private final String name;
    private final String url;

    License(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
