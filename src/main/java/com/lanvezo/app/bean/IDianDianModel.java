/*
 * Two product lists, each filled one item at a time. getters return the stored list, or null while
 * it has never been added to.
 */
package com.lanvezo.app.bean;

import java.util.ArrayList;
import java.util.List;

/** The subscription screen's products: the ones the user has, and the ones to buy. Each list is null until its first add. */
public class IDianDianModel {

    private List<IDianDianProduct> myProduct;
    private List<IDianDianProduct> buyProduct;

    public void addMyProduct(IDianDianProduct product) {
        if (myProduct == null) {
            myProduct = new ArrayList<>();
        }
        // Products are appended exactly as given, so duplicates and nulls are kept and order
        // follows the calls.
        myProduct.add(product);
    }

    public void addBuyProduct(IDianDianProduct product) {
        if (buyProduct == null) {
            buyProduct = new ArrayList<>();
        }
        buyProduct.add(product);
    }

    public List<IDianDianProduct> getMyProduct() {
        return myProduct;
    }

    public List<IDianDianProduct> getBuyProduct() {
        return buyProduct;
    }

    /**
     * True only when at least one add went to the buy list.
     */
    public boolean showBuyList() {
        return buyProduct != null && !buyProduct.isEmpty();
    }
}
