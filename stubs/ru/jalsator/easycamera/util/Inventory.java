// Stand-in for the in-app billing helper's inventory (Google Play billing is not served here): what the
// user owns. The stand-in store sells nothing, so it holds no purchase.
package ru.jalsator.easycamera.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
