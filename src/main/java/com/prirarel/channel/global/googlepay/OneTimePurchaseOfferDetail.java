/*
 * Wraps a Play Billing one-time purchase offer as a JSON object whose price fields are read and
 * written by key. The billing-object constructor copies the offer's formatted price, micros
 * amount, currency code and offer token through chained setters. The JSONObject constructor
 * rebuilds the same view from stored JSON. Every getter reads with the same key constant that its
 * setter writes.
 */
package com.prirarel.channel.global.googlepay;

import com.android.billingclient.api.ProductDetails;
import com.t4f.json.Json;

import org.json.JSONObject;

class OneTimePurchaseOfferDetail extends Json {

    /**
     * If the billing object is null, set returns false and this object stays with no fields; the
     * constructor ignores that result.
     */
    OneTimePurchaseOfferDetail(
            ProductDetails.OneTimePurchaseOfferDetails otpPurchaseDetail) {
        set(otpPurchaseDetail);
    }

    OneTimePurchaseOfferDetail(final JSONObject jso) {
        super(jso);
    }

    /**
     * Play Billing expresses price in micros, one million per currency unit, so 1990000 means
     * 1.99.
     */
    public long getPriceAmountMicros() {
        return super.optLong(PRICE_AMOUNT_MICROS);
    }

    public OneTimePurchaseOfferDetail setPriceAmountMicros(
            final long priceAmountMicros) {
        return super.putSafe(this, PRICE_AMOUNT_MICROS, priceAmountMicros);
    }

    public String getFormattedPrice() {
        return super.optString(FORMATTED_PRICE);
    }

    public OneTimePurchaseOfferDetail setFormattedPrice(
            final String formattedPrice) {
        return super.putSafe(this, FORMATTED_PRICE, formattedPrice);
    }

    public String getPriceCurrencyCode() {
        return super.optString(PRICE_CURRENCY_CODE);
    }

    public OneTimePurchaseOfferDetail setPriceCurrencyCode(
            final String priceCurrencyCode) {
        return super.putSafe(this, PRICE_CURRENCY_CODE, priceCurrencyCode);
    }

    public String getOfferIdToken() {
        return super.optString(OFFER_ID_TOKEN);
    }

    public OneTimePurchaseOfferDetail setOfferIdToken(
            final String offerIdToken) {
        return super.putSafe(this, OFFER_ID_TOKEN, offerIdToken);
    }

    public String getOfferId() {
        return super.optString(OFFER_ID);
    }

    public OneTimePurchaseOfferDetail setOfferId(final String offerId) {
        return super.putSafe(this, OFFER_ID, offerId);
    }

    /**
     * The chain compiles because each setter returns this class. offerId is never filled here, so
     * getOfferId only has a value when it came from JSON or setOfferId.
     */
    private boolean set(
            final ProductDetails.OneTimePurchaseOfferDetails otpPurchaseDetail) {
        if (null != otpPurchaseDetail) {
            this.setFormattedPrice(otpPurchaseDetail.getFormattedPrice())
                    .setPriceAmountMicros(
                            otpPurchaseDetail.getPriceAmountMicros())
                    .setPriceCurrencyCode(
                            otpPurchaseDetail.getPriceCurrencyCode())
                    .setOfferIdToken(otpPurchaseDetail.getOfferToken());
        } else {
            return false;
        }
        return true;
    }

    /**
     * These keys define the stored JSON layout that the JSONObject constructor reads back, so
     * renaming one breaks older stored data.
     */
    private final static String PRICE_AMOUNT_MICROS = "priceAmountMicros";
    private final static String FORMATTED_PRICE = "formattedPrice";
    private final static String PRICE_CURRENCY_CODE = "priceCurrencyCode";
    private final static String OFFER_ID_TOKEN = "offerIdToken";
    private final static String OFFER_ID = "offerId";

}
