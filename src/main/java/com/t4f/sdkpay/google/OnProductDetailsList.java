/*
 * Callback for queryProductDetailsAsync; the list is null on local failures and non-null
 * otherwise.
 */
package com.t4f.sdkpay.google;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

public interface OnProductDetailsList {
    void onResult(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
