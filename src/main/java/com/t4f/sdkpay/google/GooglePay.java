/*
 * Wraps a single Play Billing BillingClient, held in mBillingClient. initial must run first to
 * build the client with the purchases-updated listener, and startConnection must follow before
 * other calls. Every other method first checks mBillingClient. When it is null or a call throws,
 * the method builds an ERROR BillingResult with createBillingResult and gives it to the caller's
 * listener, so those paths still produce a callback. The boolean returns only say whether the
 * asynchronous request was issued; real results arrive through the listeners.
 */
package com.t4f.sdkpay.google;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.t4f.debug.Debug;

import java.util.ArrayList;
import java.util.List;

public class GooglePay {
    /**
     * Tag passed as the first argument to every Debug.D call in this class.
     */
    public static final String TAG = "sdktgs.googlepay";
    /**
     * Null until initial succeeds; each public method checks it before touching the client.
     */
    private BillingClient mBillingClient;

    /**
     * Only builds the client; it does not connect. The given listener is where the outcomes of
     * launchBillingFlow are delivered.
     */
    public boolean initial(Activity activity, PurchasesUpdatedListener purchasesUpdatedListener) {
        if (activity == null) {
            Debug.D(TAG, "Fail initial google pay while context invalid.");
            return false;
        }
        try {
            // Pending purchases are enabled for one-time products.
            mBillingClient = BillingClient.newBuilder(activity)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build())
                    .build();
            Debug.D(TAG, "Succeed initial google pay.");
            return true;
        } catch (Exception e) {
            Debug.D(TAG, "Exception initial google pay. e=" + e);
        }
        return false;
    }

    /**
     * True only means the launch call returned without throwing. The purchase outcome goes to the
     * listener passed to initial, and this method never calls a listener on failure. A null
     * productDetails throws at getProductType and returns false.
     */
    public boolean launchBillingFlow(ProductDetails productDetails,
                                     String obfuscatedAccountId, String obfuscatedProfileId, Activity activity) {
        if (mBillingClient == null) {
            Debug.D(TAG, "Fail launchBillingFlow google pay while billingClient invalid.Not initialed?");
            return false;
        }
        try {
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams
                    .newBuilder()
                    .setProductDetails(productDetails);
            String productType = productDetails.getProductType();
            // Subscriptions take an offer token; the first listed offer is always chosen. For
            // other product types the token is left unset.
            if (productType != null && productType.equals(BillingClient.ProductType.SUBS)) {
                List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails
                        .getSubscriptionOfferDetails();
                ProductDetails.SubscriptionOfferDetails selectOfferDetails = null;
                // With a null or empty offer list, the token is set to null.
                if (subscriptionOfferDetails != null && subscriptionOfferDetails.size() > 0) {
                    selectOfferDetails = subscriptionOfferDetails.get(0);
                }
                builder.setOfferToken(selectOfferDetails != null ? selectOfferDetails.getOfferToken() : null);
            }
            productDetailsParamsList.add(builder.build());

            // The account and profile identifiers are attached exactly as passed, including null.
            BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams
                    .newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .setObfuscatedAccountId(obfuscatedAccountId)
                    .setObfuscatedProfileId(obfuscatedProfileId);
            Debug.D(TAG, "Launch google pay billing flow.");
            // The BillingResult returned by launchBillingFlow is not inspected here.
            mBillingClient.launchBillingFlow(activity, billingFlowParamsBuilder.build());
            return true;
        } catch (Exception e) {
            Debug.D(TAG, "Exception launch google pay billing flow.e=" + e);
        }
        return false;
    }

    public boolean queryProductDetailsAsync(String[] productList, String productType, OnProductDetailsList productDetailsList) {
        // A null array maps to -1, so a null array and an empty array both fail the length <= 0
        // check below.
        int length = productList != null ? productList.length : -1;
        try {
            // The checks run in the order list, client, type. Each failure gives the listener an
            // ERROR result with a null product list and returns false.
            if (length <= 0) {
                Debug.D(TAG, "Fail queryProductDetailsAsync google pay while product list empty.");
                notifyProductDetailsResponse(createBillingResult(BillingClient.BillingResponseCode.ERROR, "Product list empty"), null, productDetailsList);
                return false;
            }
            if (mBillingClient == null) {
                Debug.D(TAG, "Fail queryProductDetailsAsync google pay while billingClient invalid.Not initialed? length=" + length + " productType=" + productType);
                notifyProductDetailsResponse(createBillingResult(BillingClient.BillingResponseCode.ERROR, "BillingClient invalid.Not initialed?"), null, productDetailsList);
                return false;
            }
            if (productType == null || productType.length() <= 0) {
                Debug.D(TAG, "Fail queryProductDetailsAsync google pay while productType invalid.length=" + length + " productType=" + productType);
                notifyProductDetailsResponse(createBillingResult(BillingClient.BillingResponseCode.ERROR, "ProductType invalid."), null, productDetailsList);
                return false;
            }
            List<QueryProductDetailsParams.Product> productArray = new ArrayList<>();
            for (String productId : productList) {
                // Null ids are dropped, so the logged counts can differ; for example, three ids
                // with one null log "length=3/2".
                if (productId == null) continue;
                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(productType)
                        .build();
                productArray.add(product);
            }
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productArray)
                            .build();
            Debug.D(TAG, "Query google pay product details async." + productType + " length=" + length + "/" + productArray.size());
            mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                    (billingResult, queryProductDetailsResult) ->
                    {
                        // On this path the listener always gets a non-null list, empty when
                        // nothing came back. The local failure paths pass null instead.
                        List<ProductDetails> queryProducts = queryProductDetailsResult != null
                                ? queryProductDetailsResult.getProductDetailsList()
                                : null;
                        notifyProductDetailsResponse(billingResult, queryProducts != null ? queryProducts : new ArrayList<>(), productDetailsList);
                    });

            return true;
        } catch (Exception e) {
            Debug.D(TAG, "Exception query google pay product details async.e=" + e + " productType=" + productType);
            // Covers exceptions from building the parameters as well as from the query call
            // itself; the message includes the exception text.
            notifyProductDetailsResponse(createBillingResult(BillingClient.BillingResponseCode.ERROR, "Exception query.e=" + e), null, productDetailsList);
        }
        return false;
    }

    /**
     * Returns false both when the feature is unsupported and when the client is missing, since the
     * missing-client path yields an ERROR result.
     */
    public boolean isProductListFeatureSupported() {
        BillingResult result = isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        return result!=null && result.getResponseCode()==BillingClient.BillingResponseCode.OK;
    }

    /**
     * Never returns null: it gives either the client's own result or a synthesized ERROR result.
     */
    public BillingResult isFeatureSupported(String featureType) {
        try {
            if (mBillingClient == null) {
                Debug.D(TAG, "Fail check google pay isFeatureSupported while billingClient invalid.Not initialed?");
                return createBillingResult(BillingClient.BillingResponseCode.ERROR, "BillingClient invalid.Not initialed?");
            }
            return mBillingClient.isFeatureSupported(featureType);
        } catch (Exception e) {
            Debug.D(TAG, "Exception check google pay isFeatureSupported. e=" + e);
            return createBillingResult(BillingClient.BillingResponseCode.ERROR, "Exception check google pay isFeatureSupported.e=" + e);
        }
    }

    /**
     * On failure, onBillingSetupFinished is called synchronously with ERROR before false is
     * returned. A caller must not assume the setup callback always comes later.
     */
    public boolean startConnection(BillingClientStateListener billingClientStateListener) {
        try {
            if (mBillingClient == null) {
                Debug.D(TAG, "Fail start connection google pay while billingClient invalid.Not initialed?");
                if (billingClientStateListener != null)
                    billingClientStateListener.onBillingSetupFinished(createBillingResult(BillingClient.BillingResponseCode.ERROR, "BillingClient invalid.Not initialed?"));
                return false;
            }
            Debug.D(TAG, "Start connection google pay." + billingClientStateListener);
            mBillingClient.startConnection(billingClientStateListener);
            return true;
        } catch (Exception e) {
            Debug.D(TAG, "Exception start connection google pay.e=" + e);
            if (billingClientStateListener != null)
                billingClientStateListener.onBillingSetupFinished(createBillingResult(BillingClient.BillingResponseCode.ERROR, "Exception.e=" + e));
        }
        return false;
    }

    /**
     * The failure callbacks pass a null purchase token as the second argument, because no consume
     * request was made.
     */
    public boolean consumeAsync(String consumeToken, ConsumeResponseListener consumeResponseListener) {
        try {
            if (mBillingClient == null) {
                Debug.D(TAG, "Fail consume async google pay while billingClient invalid.Not initialed?");
                if (consumeResponseListener != null)
                    consumeResponseListener.onConsumeResponse(createBillingResult(BillingClient.BillingResponseCode.ERROR, "BillingClient invalid.Not initialed?"), null);
                return false;
            }
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(consumeToken)
                    .build();
            Debug.D(TAG, "Consume async google pay.");
            mBillingClient.consumeAsync(consumeParams, consumeResponseListener);
            return true;
        } catch (Exception e) {
            Debug.D(TAG, "Exception consumeAsync google pay.e=" + e);
            if (consumeResponseListener != null)
                consumeResponseListener.onConsumeResponse(createBillingResult(BillingClient.BillingResponseCode.ERROR, "Exception consumeAsync.e=" + e), null);
        }
        return false;
    }

    /**
     * The parameter named consumeToken is used as the purchase token to acknowledge.
     */
    public boolean acknowledgePurchase(String consumeToken, AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {
        try {
            if (mBillingClient == null) {
                Debug.D(TAG, "Fail acknowledge purchase google pay while billingClient invalid.Not initialed?");
                if (acknowledgePurchaseResponseListener != null)
                    acknowledgePurchaseResponseListener.onAcknowledgePurchaseResponse(createBillingResult(BillingClient.BillingResponseCode.ERROR, "BillingClient invalid.Not initialed?"));
                return false;
            }

            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(consumeToken)
                            .build();
            Debug.D(TAG, "Acknowledge purchase google pay.");
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            return true;
        } catch (Exception e) {
            Debug.D(TAG, "Exception acknowledgePurchase google pay.e=" + e);
            if (acknowledgePurchaseResponseListener != null)
                acknowledgePurchaseResponseListener.onAcknowledgePurchaseResponse(createBillingResult(BillingClient.BillingResponseCode.ERROR, "Exception acknowledgePurchase.e=" + e));
        }
        return false;
    }

    /**
     * Ends the connection but keeps mBillingClient set. Later calls therefore pass the null check
     * and reach the ended client, and startConnection is needed to reconnect.
     */
    public boolean endConnection() {
        try {
            if (mBillingClient == null) {
                Debug.D(TAG, "Fail end connection google pay while billingClient invalid.Not initialed?");
                return false;
            }
            Debug.D(TAG, "End connection google pay.");
            mBillingClient.endConnection();
            return true;
        } catch (Exception e) {
            Debug.D(TAG, "Exception End connection google pay.e=" + e);
        }
        return false;
    }

    /**
     * Here the product type is validated before the client, the reverse of the order in
     * queryProductDetailsAsync; failures give the listener a null purchase list.
     */
    public boolean queryPurchasesAsync(String productType, PurchasesResponseListener purchasesResponseListener) {
        try {
            if (productType == null || productType.length() <= 0) {
                Debug.D(TAG, "Fail query google pay purchases async while productType invalid." + productType);
                notifyPurchasesResponse(createBillingResult(BillingClient.BillingResponseCode.ERROR, "ProductType invalid." + productType), null, purchasesResponseListener);
                return false;
            }
            if (mBillingClient == null) {
                Debug.D(TAG, "Fail query google pay purchases async while billingClient invalid.Not initialed? " + productType);
                notifyPurchasesResponse(createBillingResult(BillingClient.BillingResponseCode.ERROR, "BillingClient invalid.Not initialed? " + productType), null, purchasesResponseListener);
                return false;
            }
            QueryPurchasesParams.Builder reqBuilder = QueryPurchasesParams.newBuilder();
            QueryPurchasesParams query = null;
            if (reqBuilder != null) {
                reqBuilder.setProductType(productType);
                query = reqBuilder.build();
            }
            // Reached only if the builder or build yielded null; this is reported as ERROR like
            // the other local failures.
            if (query == null) {
                Debug.D(TAG, "Fail query google pay purchases async while query params invalid. " + productType + " " + reqBuilder);
                notifyPurchasesResponse(createBillingResult(BillingClient.BillingResponseCode.ERROR, "Query params invalid. " + productType), null, purchasesResponseListener);
                return false;
            }
            Debug.D(TAG, "Query google pay purchases async." + "productType=" + productType);
            mBillingClient.queryPurchasesAsync(query, purchasesResponseListener);
            return true;
        } catch (Exception e) {
            Debug.D(TAG, "Exception query google pay purchases async.e=" + e + " " + productType);
            notifyPurchasesResponse(createBillingResult(BillingClient.BillingResponseCode.ERROR, "Exception query google pay purchases async.e=" + e + " " + productType), null, purchasesResponseListener);
        }
        return false;
    }

    /**
     * Used by every local failure path so listeners get the same BillingResult type as real
     * library responses; the reason travels in the debug message.
     */
    private BillingResult createBillingResult(int responseCode, String msg) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(msg).build();
    }

    private final boolean notifyPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases, PurchasesUpdatedListener listener)
    {
        if ( listener != null ) {
            listener.onPurchasesUpdated(billingResult, purchases);
            return true;
        }
        return false;
    }

    /**
     * Calls the listener only when it is non-null, and returns whether it did.
     */
    private final boolean notifyPurchasesResponse(BillingResult billingResult, List<Purchase> purchases, PurchasesResponseListener listener)
    {
        if ( listener != null ) {
            listener.onQueryPurchasesResponse(billingResult, purchases);
            return true;
        }
        return false;
    }

    /**
     * Same null-guard pattern as the other notify helpers; product-detail failures pass a null
     * list through here.
     */
    private final boolean notifyProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList, OnProductDetailsList listener)
    {
        if ( listener != null ) {
            listener.onResult(billingResult, productDetailsList);
            return true;
        }
        return false;
    }
}
