// Stand-in for the in-app billing helper's purchase (Google Play billing is not served here).
package ru.jalsator.easycamera.util;

public class Purchase {
    final String sku;
    final String developerPayload;

    public Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
