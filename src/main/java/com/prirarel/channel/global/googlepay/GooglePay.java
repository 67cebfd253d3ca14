/*
 * Wraps a Google Play Billing client so callers can connect, query product details and purchases,
 * launch purchases, and consume or acknowledge them through one object. initial builds the client
 * but does not connect. Query, consume and acknowledge calls connect lazily through
 * startConnection and then retry themselves. A small state machine guarded by one lock lets many
 * callers share a single connection attempt. Product details from successful queries are cached
 * for findProductDetails, and both live purchase updates and purchase query results pass through
 * the overridable onPurchasesUpdated hook before reaching the caller's listener.
 */
package com.prirarel.channel.global.googlepay;

import android.app.Activity;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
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
import com.t4f.sdk.core.OnFinish;
import com.t4f.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses can override onPurchasesUpdated and onGoogleBillingSetupFinished to react to billing
 * events without replacing the listeners callers pass in.
 */
public class GooglePay implements PurchasesUpdatedListener
{
    public static final String TAG = "sdktgs.googlepay";
    /**
     * Connection states move from DISCONNECTED to CONNECTING in startConnection. They then go to
     * CONNECTED on an OK setup result, or back to DISCONNECTED on failure, disconnect or
     * endConnection.
     */
    private static final int BILLING_CONNECTION_DISCONNECTED = 0;
    private static final int BILLING_CONNECTION_CONNECTING = 1;
    private static final int BILLING_CONNECTION_CONNECTED = 2;
    /**
     * Replaced only by initial and cleared by deInitial. Methods copy it into a local first, so a
     * concurrent swap cannot change the client partway through a call.
     */
    private BillingClient mBillingClient;
    /**
     * Holds every product detail returned by an OK query. It is created lazily in the query
     * callback and used as its own lock when read or appended.
     */
    private List<ProductDetails> mProductDetails;
    /**
     * Guards the client swap, the connection state and the pending listener list together, so a
     * setup callback can tell whether it still belongs to the current client.
     */
    private final Object mBillingConnectionLock = new Object();
    /**
     * Listeners waiting on the connection attempt in progress; all of them are drained at once
     * when it finishes or the service disconnects.
     */
    private final List<BillingClientStateListener> mPendingBillingConnectionListeners = new ArrayList<>();
    /**
     * Volatile so isBillingClientReady can read it without taking the lock.
     */
    private volatile int mBillingConnectionState = BILLING_CONNECTION_DISCONNECTED;

    /** 初始化 */
    public boolean initial(Activity activity, PurchasesUpdatedListener listener)
    {
        // A null activity fails before any existing client is torn down, so a prior client stays
        // in place.
        if (activity == null)
        {
            Debug.D(TAG, "Fail initial global google pay while context invalid.");
            return false;
        }

        PendingPurchasesParams pendingPurchasesParams;
		BillingClient newBillingClient=null;
        try
        {
            // Ending the old client first notifies its waiting listeners of a disconnect, so none
            // are left waiting when the list is cleared below.
            if (mBillingClient != null)
            {
                Debug.D(TAG, "To deInitial google pay billing client before initial again.");
                this.deInitial();
            }
        	pendingPurchasesParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
			// The listener calls the local onPurchasesUpdated hook first, then forwards the same
			// result and list to the caller's listener, which may be null.
			newBillingClient = BillingClient.newBuilder(activity)
					.setListener((billingResult, purchases) ->{
						this.onPurchasesUpdated(billingResult, purchases);
						notifyPurchasesUpdated(billingResult, purchases, listener);
					})
					.enablePendingPurchases(pendingPurchasesParams)
					.enableAutoServiceReconnection().build();
        	// Client, state and pending listeners are reset together, so callbacks still arriving
        	// from the previous client fail the identity checks in finishBillingConnectionAttempt
        	// and notifyBillingServiceDisconnected.
        	synchronized (mBillingConnectionLock)
        	{
			    mBillingClient = newBillingClient;
        		mBillingConnectionState = BILLING_CONNECTION_DISCONNECTED;
        		mPendingBillingConnectionListeners.clear();
        	}
        	// No connection is started here; the first operation that needs one triggers
        	// startConnection.
        	Debug.D(TAG, "Succeed initial global google pay.");
            return true;
        }
        catch (Exception e)
        {
        	// If building fails after deInitial already ran, no client remains and later calls
        	// report it as not initialised.
        	Debug.D(TAG, "Exception initial global google pay. e=" + e);
        	return false;
        }
    }

    /** 发起支付流程 */
    public boolean launchBillingFlow(ProductDetails productDetails,
                                     String obfuscatedAccountId, String obfuscatedProfileId,
                                     Activity activity, OnFinish<ProductDetails> onFinish)
	{
		// Returns true once the flow is handed to the client. The purchase outcome arrives later
		// through the listener given to initial, and onFinish is only called on the failure paths
		// below.
		BillingClient billingClient = mBillingClient;
		if (billingClient == null)
		{
			Debug.D(TAG, "Fail launchBillingFlow google pay while billingClient invalid.Not initialed?");
			Utils.notifyFinish(2005, "BillingClient invalid.Not initialed?", productDetails, onFinish);
			return false;
		}

		if (productDetails == null)
		{
			Debug.D(TAG, "Fail launchBillingFlow google pay while productDetails invalid." + productDetails);
			Utils.notifyFinish(2005, "ProductDetails invalid.", productDetails, onFinish);
			return false;
		}

		try
		{
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails);
            String productType = productDetails.getProductType();
			// For subscriptions the first offer's token is always used, and a product with no
			// offers passes a null token.
			if (productType != null && productType.equals(BillingClient.ProductType.SUBS))
            {
                List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
                ProductDetails.SubscriptionOfferDetails selectedOfferDetails = (offerDetails != null && offerDetails.size() > 0) ? offerDetails.get(0) : null;
                productDetailsParamsBuilder.setOfferToken(selectedOfferDetails != null ? selectedOfferDetails.getOfferToken() : null);
            }
            // Only one product is ever placed in the flow's list.
            productDetailsParamsList.add(productDetailsParamsBuilder.build());
            BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .setObfuscatedAccountId(obfuscatedAccountId)
                    .setObfuscatedProfileId(obfuscatedProfileId);

			Debug.D(TAG, "Launch google pay billing flow."
					+ "productType=" + productType
					+ " productId=" + (productDetails != null ? productDetails.getProductId() : null));
			billingClient.launchBillingFlow(activity, billingFlowParamsBuilder.build());
			return true;
		}
		catch (Exception e)
		{
			Debug.D(TAG, "Exception launch google pay billing flow." + "e=" + e);
			Utils.notifyFinish(2007, "Exception launch google pay billing flow." + "e=" + e, productDetails, onFinish);
			return false;
		}
	}

	/** 先查询订阅商品，再查询应用内商品 */
	public boolean queryProductDetailsAsync(String[] productListInApp, String[] productListSubs, OnProductDetailsList detailsList)
	{
		// Accumulates subscription details first and in-app details second into one list, handed
		// to detailsList once. For example, subs {a} and in-app {b, c} all found give [a, b, c]
		// with the in-app result. A failed subscription query reports that failure with an empty
		// list and skips the in-app query.
		List<ProductDetails> details = new ArrayList<>();
		// Runs as the subscription stage's callback, or directly with a synthetic OK result and
		// null details when there are no subscription ids.
		OnProductDetailsList callback = (billingResult, subsDetails) -> {
			// A missing result is treated as an error, so the failure branch below always has a
			// result to report.
			if (billingResult == null) billingResult = createBillingResult(BillingResponseCode.ERROR, "Unknown query subs error.");
			if (billingResult == null || billingResult.getResponseCode() != BillingResponseCode.OK)
			{
				Debug.D("Fail query google play subscription sku details async." + "code=" + (billingResult != null ? billingResult.getResponseCode() : "-1") + " message=" + (billingResult != null ? billingResult.getDebugMessage() : null));
				notifyProductDetailsResponse(billingResult, details, detailsList);
				return;
			}
			Debug.D("Succeed query google play subscription sku details async." + "count=" + (subsDetails != null ? subsDetails.size() : -1));
			if ((subsDetails != null ? subsDetails.size() : -1) > 0 && details != null && subsDetails != null) details.addAll(subsDetails);

			Debug.D("Continue to query google play in app sku details async." + "count=" + (productListInApp != null ? productListInApp.length : -1));
			// With no in-app ids, the subscription result and details are reported as final.
			if ((productListInApp != null ? productListInApp.length : -1) <= 0)
			{
				notifyProductDetailsResponse(billingResult, details, detailsList);
				return;
			}
			int queriedSkuInAppLength = (productListInApp != null ? productListInApp.length : -1);
			// The final result passed on is the in-app stage's, so an in-app failure is reported
			// even though details may already hold subscription entries.
			queryProductDetailsAsync(productListInApp, BillingClient.ProductType.INAPP, (inAppBillingResult, inAppDetails) -> {
					Debug.D("Finish query google play in app sku details async." + "count=" + queriedSkuInAppLength + "/" + (inAppDetails != null ? inAppDetails.size() : -1) + " " + inAppBillingResult);
					if ((inAppDetails != null ? inAppDetails.size() : -1) > 0 && details != null && inAppDetails != null) details.addAll(inAppDetails);
					notifyProductDetailsResponse(inAppBillingResult, details, detailsList);
			});
		};
		Debug.D("To query google play subscription sku details async at first." + "count=" + (productListSubs != null ? productListSubs.length : -1));
        // The return value reflects only whether the subscription stage started. With no
        // subscription ids it is always true, even if the in-app stage later fails.
        if ((productListSubs != null ? productListSubs.length : -1) > 0)
            return queryProductDetailsAsync(productListSubs, BillingClient.ProductType.SUBS, callback);
        else callback.onResult(createBillingResult(BillingResponseCode.OK, "Not need query subs product list."), null);
        return true;
	}
	/**查询商品信息 */
	private boolean queryProductDetailsAsync(String[] productList, String productType, OnProductDetailsList detailsList)
	{
		// A null array counts as -1, so null and empty lists both fail the first check.
		int productCount = (productList != null ? productList.length : -1);
		try
		{
			// Checks run in order (empty list, missing client, missing type), and each reports
			// ERROR with null details through detailsList before returning false.
			if (productCount <= 0)
			{
				Debug.D(TAG, "Fail queryProductDetailsAsync google pay while product list empty.");
				notifyProductDetailsResponse(createBillingResult(BillingResponseCode.ERROR, "Product list empty"), null, detailsList);
				return false;
			}
			BillingClient billingClient = mBillingClient;
			if (billingClient == null)
			{
				Debug.D(TAG, "Fail queryProductDetailsAsync google pay while billingClient invalid.Not initialed?" + " length=" + productCount + " productType=" + productType);
				notifyProductDetailsResponse(createBillingResult(BillingResponseCode.ERROR, "BillingClient invalid.Not initialed?"), null, detailsList);
				return false;
			}
			if (productType == null || productType.length()<=0)
			{
				Debug.D(TAG, "Fail queryProductDetailsAsync google pay while productType invalid." + "length=" + productCount + " productType=" + productType);
				notifyProductDetailsResponse(createBillingResult(BillingResponseCode.ERROR, "ProductType invalid."), null, detailsList);
				return false;
			}
			// When not connected, the query is deferred. startConnection joins any attempt in
			// progress, and on success this method is called again with the same arguments,
			// repeating the checks above before querying.
			if (!isBillingClientReady())
			{
				Debug.D(TAG, "To start billing client connection before queryProductDetailsAsync google pay while not ready." + "length=" + productCount + " productType=" + productType);
				return startConnection(new OnBillingClientStateUpdate((isConnected, billingResult) -> {
					Debug.D(TAG, "Finish start billing client connection before queryProductDetailsAsync google pay." + "connected=" + isConnected + " result=" + billingResult + " length=" + productCount + " productType=" + productType);
					// Readiness is checked again because the client may have been replaced or
					// disconnected between the setup result and this callback.
					if (!isConnected || !isBillingClientReady())
					{
						Debug.D(TAG, "Fail queryProductDetailsAsync google pay while billing client connect failed." + "connected=" + isConnected + " result=" + billingResult + " length=" + productCount + " productType=" + productType);
						notifyProductDetailsResponse(billingResult, null, detailsList);
					}
					else
					{
						Debug.D(TAG, "To queryProductDetailsAsync google pay again after start billing client connection. " + "result=" + billingResult + " length=" + productCount + " productType=" + productType);
						queryProductDetailsAsync(productList, productType, detailsList);
					}
				}));
			}
			// Null or empty ids are skipped but still counted, so ids {"a", "", null} log 3/1 and
			// query only "a".
			List<QueryProductDetailsParams.Product> productsParams = new ArrayList<>();
			for (String product : productList)
			{
				if (product != null && product.length()>0) productsParams.add(QueryProductDetailsParams.Product.newBuilder().setProductId(product).setProductType(productType).build());
				else Debug.D(TAG, "Skip query one item google pay product which product id invalid." + (product != null ? product.length() : -1));
			}
			QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productsParams).build();
			Debug.D(TAG, "Query google pay product list details async." + productType + " length=" + productCount + "/" + productsParams.size());
			billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, queryProductDetailsResult) -> {
						// A missing product list becomes an empty one, so a completed query never
						// hands null details to the callback.
						List<ProductDetails> results = queryProductDetailsResult != null ? queryProductDetailsResult.getProductDetailsList() : null;
						if (results == null) results = new ArrayList<>();
						List<ProductDetails> cachedDetails = mProductDetails;
						// Only OK results reach the cache. Duplicates are skipped by
						// ProductDetails equality, so repeating a query does not grow it.
						if (billingResult.getResponseCode() == BillingResponseCode.OK)
						{
							if (cachedDetails == null)
							{
								cachedDetails = new ArrayList<>(results.size());
								mProductDetails = cachedDetails;
							}
							synchronized (cachedDetails)
							{
								for (ProductDetails detail : results)
								{
									if (detail != null && !cachedDetails.contains(detail))
										cachedDetails.add(detail);
								}
							}
						}
						Debug.D(TAG, "Finish query google pay product list details async." + productType + " length=" + productCount + "/" + productsParams.size() + "/" + (cachedDetails != null ? cachedDetails.size() : -1));
						// The callback receives just this query's results, not the accumulated
						// cache.
						this.notifyProductDetailsResponse(billingResult, results, detailsList);
					}
			);
			return true;
		}
		catch (Exception e)
		{
			// An exception while building or sending the query still reports ERROR with null
			// details, so detailsList is called exactly once.
			Debug.D(TAG, "Exception query google pay product list details async." + "e=" + e + " productType=" + productType);
			notifyProductDetailsResponse(createBillingResult(BillingResponseCode.ERROR, "Exception query.e=" + e), null, detailsList);
			return false;
		}
	}

	/**
	 * Searches the cache filled by successful queries and returns the first match; a null or empty
	 * productType matches any type. Returns null when no query has completed yet.
	 */
	public final ProductDetails findProductDetails(String productId, String productType)
	{
		if (productId == null || productId.length()<=0)
		{
			Debug.D(TAG, "Fail find google pay product id details while product id invalid." + productId);
			return null;
		}
		List<ProductDetails> targetProductDetails = mProductDetails;
		if (targetProductDetails == null)
		{
			Debug.D(TAG, "Fail find google pay product id details while product details list empty?NOT query product list?." + productId);
			return null;
		}
		Debug.D(TAG, "Find google pay product id details." + "productId=" + productId + " productType=" + productType + " size=" + (targetProductDetails != null ? targetProductDetails.size() : -1));
		// Locked on the list itself, the same lock the query callback holds while appending, so
		// iteration does not overlap a concurrent add.
		synchronized (targetProductDetails)
		{
			for (ProductDetails details : targetProductDetails)
			{
				String childProductId = details != null ? details.getProductId() : null;
				String childProductType = details != null ? details.getProductType() : null;
				Debug.D(TAG, " childProductId =" + childProductId + " productId=" + productId + " childProductType=" + childProductType + " productType=" + productType);
				if (childProductId != null && childProductId.equals(productId) && (productType == null || productType.length()<=0 || (childProductType != null && childProductType.equals(productType))))
				{
					return details;
				}
			}
		}
		return null;
	}

    /* 是否支持商品 */
    public boolean isProductListFeatureSupported()
    {
        // True only when the client reports the feature string passed here as supported. Any other
        // code, a missing client or an exception gives false.
        BillingResult billingResult = isFeatureSupported("fff");
        return (billingResult != null && billingResult.getResponseCode() == BillingResponseCode.OK);
    }
	/** 是否支持新特性 */
	public BillingResult isFeatureSupported(String feature)
	{
		// Never throws; a missing client or an exception becomes a synthetic ERROR result.
		try
		{
			BillingClient billingClient = mBillingClient;
			if (billingClient == null)
			{
				Debug.D(TAG, "Fail check google pay isFeatureSupported while billingClient invalid.Not initialed?");
				return createBillingResult(BillingResponseCode.ERROR, "BillingClient invalid.Not initialed?");
			}
			return billingClient.isFeatureSupported(feature);
		}
		catch (Exception e)
		{
			Debug.D(TAG, "Exception check google pay isFeatureSupported. e=" + e);
			return createBillingResult(BillingResponseCode.ERROR, "Exception check google pay isFeatureSupported." + "e=" + e);
		}
	}

	/**连接Google client */
	public boolean startConnection(BillingClientStateListener onFinish)
	{
		// Decisions are made under the lock, but the library call and every callback happen after
		// the lock is released.
		BillingClient currentBillingClient;
		BillingResult immediateBillingResult;
		synchronized (mBillingConnectionLock)
		{
			currentBillingClient = mBillingClient;
			immediateBillingResult = null;
			if (currentBillingClient != null)
			{
				// When already connected, onFinish is answered synchronously with a synthetic OK
				// result.
				if (mBillingConnectionState == BILLING_CONNECTION_CONNECTED)
				{
					immediateBillingResult = createBillingResult(BillingResponseCode.OK, "BillingClient already connected.");
				}
				else if (mBillingConnectionState == BILLING_CONNECTION_CONNECTING)
				{
					// When an attempt is already running, the caller just joins the waiting list
					// and is told when that attempt finishes, so only one startConnection reaches
					// the library at a time.
					if (onFinish != null) mPendingBillingConnectionListeners.add(onFinish);
					Debug.D(TAG, "Wait current google pay billing connection." + onFinish);
					return true;
				}
				else
				{
					// The first caller claims the attempt by moving to CONNECTING and queues
					// itself like any later waiter.
					mBillingConnectionState = BILLING_CONNECTION_CONNECTING;
					if (onFinish != null) mPendingBillingConnectionListeners.add(onFinish);
				}
			}
		}

		if (currentBillingClient == null)
		{
			Debug.D(TAG, "Fail start connection google pay while billingClient invalid.Not initialed?");
			// Without a client, onFinish gets an ERROR result directly, since there is no attempt
			// to wait on.
			if (onFinish != null) onFinish.onBillingSetupFinished(createBillingResult(BillingResponseCode.ERROR, "BillingClient invalid.Not initialed?"));
			return false;
		}

		if (immediateBillingResult != null)
		{
			if (onFinish != null) onFinish.onBillingSetupFinished(immediateBillingResult);
			return true;
		}

		try
		{
			Debug.D(TAG, "Start connection google pay." + onFinish);
			// The anonymous listener captures this client, so late callbacks from a replaced
			// client are ignored rather than updating the new one.
			currentBillingClient.startConnection(new BillingClientStateListener()
			{
				@Override
				public void onBillingServiceDisconnected()
				{
					notifyBillingServiceDisconnected(currentBillingClient);
				}

				@Override
				public void onBillingSetupFinished(BillingResult billingResult)
				{
					finishBillingConnectionAttempt(currentBillingClient, billingResult);
				}
			});
			return true;
		}
		catch (Exception e)
		{
			Debug.D(TAG, "Exception start connection google pay." + "e=" + e);
			// A throw from the library ends the attempt with ERROR. This moves the state back to
			// DISCONNECTED and answers every waiter, including onFinish.
			finishBillingConnectionAttempt(currentBillingClient, createBillingResult(BillingResponseCode.ERROR, "Exception." + "e=" + e));
			return false;
		}
	}
	/**
	 * Settles a connection attempt: CONNECTED only on an OK result, DISCONNECTED otherwise. It
	 * then calls the setup hook and every waiting listener with the same result.
	 */
	private void finishBillingConnectionAttempt(BillingClient currentBillingClient, BillingResult billingResult)
	{
		List<BillingClientStateListener> pendingListeners;
		synchronized (mBillingConnectionLock)
		{
			// Ignores results from a replaced client, or when no attempt is pending, for example
			// after endConnection has already reset the state.
			if (currentBillingClient != mBillingClient || mBillingConnectionState != BILLING_CONNECTION_CONNECTING)
			{
				Debug.D(TAG, "Ignore stale google pay billing setup callback." + billingResult);
				return;
			}
			mBillingConnectionState = (billingResult != null && billingResult.getResponseCode() == BillingResponseCode.OK) ? BILLING_CONNECTION_CONNECTED : BILLING_CONNECTION_DISCONNECTED;
			// Waiters are copied and cleared under the lock and notified outside it. A listener
			// that calls startConnection again therefore starts a fresh attempt instead of
			// changing the list being iterated.
			pendingListeners = new ArrayList<>(mPendingBillingConnectionListeners);
			mPendingBillingConnectionListeners.clear();
		}

		Debug.D(TAG, "Billing service setup finished." + (billingResult != null ? billingResult.getResponseCode() : -1) + " message=" + (billingResult != null ? billingResult.getDebugMessage() : ""));
		onGoogleBillingSetupFinished(billingResult);
		for (BillingClientStateListener listener : pendingListeners)
		{
			if (listener != null) listener.onBillingSetupFinished(billingResult);
		}
	}
	/** 通知等待中的监听连接已断开 */
	private void notifyBillingServiceDisconnected(BillingClient currentBillingClient)
	{
		// Resetting to DISCONNECTED makes the next operation reconnect. Waiting listeners get
		// onBillingServiceDisconnected rather than a setup result.
		List<BillingClientStateListener> pendingListeners;
		synchronized (mBillingConnectionLock)
		{
			// Events from a client that has since been replaced are dropped.
			if (currentBillingClient != mBillingClient)
			{
				return;
			}
			mBillingConnectionState = BILLING_CONNECTION_DISCONNECTED;
			pendingListeners = new ArrayList<>(mPendingBillingConnectionListeners);
			mPendingBillingConnectionListeners.clear();
		}

		Debug.D(TAG, "Billing service disconnected.");
		for (BillingClientStateListener listener : pendingListeners)
		{
			if (listener != null) listener.onBillingServiceDisconnected();
		}
	}

	/** 消耗商品 */
	public boolean consumeAsync(String purchaseToken, ConsumeResponseListener onFinish)
	{
		try
		{
			BillingClient billingClient = mBillingClient;
			if (billingClient == null)
			{
				Debug.D(TAG, "Fail consume async google pay while billingClient invalid.Not initialed?");
				notifyConsumeResponseListener(createBillingResult(BillingResponseCode.ERROR, "BillingClient invalid.Not initialed?"), null, onFinish);
				return false;
			}

			// When not ready, returns whether the connection attempt started. The consume itself
			// happens in the retry once connected; otherwise onFinish gets the connection result
			// with a null token.
			if (!isBillingClientReady())
			{
				Debug.D(TAG, "To connect billing client before consume async google pay.");
				return startConnection(new OnBillingClientStateUpdate((isConnected, billingResult) -> {
					Debug.D(TAG, "Finish connect billing client before consume async google pay.");
					if (isConnected && isBillingClientReady())
					{
						Debug.D(TAG, "To consume async google pay AGAIN after start billing client connection.");
						consumeAsync(purchaseToken, onFinish);
					}
					else
					{
						Debug.D(TAG, "Fail consume async google pay while billing client connect failed.");
						notifyConsumeResponseListener(billingResult, null, onFinish);
					}
				}));
			}
			ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
			Debug.D(TAG, "Consume async google pay.");
			// onFinish is handed directly to the client and receives the library's own result.
			billingClient.consumeAsync(consumeParams, onFinish);
			return true;
		}
		catch (Exception e)
		{
			Debug.D(TAG, "Exception consumeAsync google pay." + "e=" + e);
			notifyConsumeResponseListener(createBillingResult(BillingResponseCode.ERROR, "Exception consumeAsync." + "e=" + e), null, onFinish);
			return false;
		}
	}
	/** 确认购买 */
	public boolean acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener onFinish)
	{
		try
		{
			BillingClient billingClient = mBillingClient;
			if (billingClient == null)
			{
				Debug.D(TAG, "Fail acknowledge purchase google pay while billingClient invalid.Not initialed?");
				this.notifyAcknowledgePurchaseResponseListener(createBillingResult(BillingResponseCode.ERROR, "BillingClient invalid.Not initialed?"), onFinish);
				return false;
			}

			// Mirrors consumeAsync: connect first, then retry on success or forward the connection
			// result to onFinish on failure.
			if (!isBillingClientReady())
			{
				Debug.D(TAG, "To connect billing client before acknowledge acknowledge google pay.");
				return startConnection(new OnBillingClientStateUpdate((connected, billingResult) -> {
					Debug.D(TAG, "Finish connect billing client before acknowledge acknowledge google pay.");
					if (connected && isBillingClientReady())
					{
						Debug.D(TAG, "To acknowledge acknowledge google pay AGAIN after start billing client connection.");
						acknowledgePurchase(purchaseToken, onFinish);
					}
					else
					{
						Debug.D(TAG, "Fail acknowledge acknowledge google pay while billing client connect failed.");
						notifyAcknowledgePurchaseResponseListener(billingResult, onFinish);
					}
				}));
			}
			AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
			Debug.D(TAG, "Acknowledge purchase google pay.");
			billingClient.acknowledgePurchase(acknowledgePurchaseParams, onFinish);
			return true;
		}
		catch (Exception e)
		{
			Debug.D(TAG, "Exception acknowledgePurchase google pay." + "e=" + e);
			this.notifyAcknowledgePurchaseResponseListener(createBillingResult(BillingResponseCode.ERROR, "Exception acknowledgePurchase." + "e=" + e), onFinish);
			return false;
		}
	}

	/** 反初始化 */
	public boolean deInitial()
	{
		// The client reference is cleared only when endConnection succeeds; with no client it
		// returns false and nothing changes.
		if (endConnection())
		{
			Debug.D("Succeed deInitial google pay billingClient.");
			mBillingClient = null;
			return true;
		}
		Debug.D("Failed deInitial google pay billingClient.");
		return false;
	}
	/**结束client连接 */
	public boolean endConnection()
	{
		try
		{
			BillingClient billingClient = mBillingClient;
			if (billingClient == null)
			{
				Debug.D(TAG, "Fail end connection google pay while billingClient invalid.Not initialed?");
				return false;
			}
			Debug.D(TAG, "End connection google pay.");
			// Waiters are released with a disconnect, and the state is reset before the library
			// connection closes, so later setup callbacks from this client are ignored.
			this.notifyBillingServiceDisconnected(billingClient);
			billingClient.endConnection();
			return true;
		}
		catch (Exception e)
		{
			Debug.D(TAG, "Exception End connection google pay." + "e=" + e);
			return false;
		}
	}

	/**回调 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
	{

	}
	/**
	 * Callback for product detail queries. Details may be null on failure paths and are an empty
	 * list when a completed query found nothing.
	 */
	public interface OnProductDetailsList
	{
		void onResult(BillingResult billingResult, List<ProductDetails> details);
	}
	/**回调，可在这里重写方法实现 */
	protected void onGoogleBillingSetupFinished(BillingResult billingResult)
	{
	}


	/*
	 * 查询所有类型的购买记录
	 */
	public boolean queryAllTypesPurchasesAsync(PurchasesResponseListener listener)
	{
		// Queries in-app purchases, then subscriptions, merging both lists; for example, 2 in-app
		// and 1 subscription purchase give a list of 3. The listener receives the subscription
		// stage's result, and the return value reflects only whether the in-app query started.
		return this.queryPurchasesAsync(BillingClient.ProductType.INAPP, (inAppResult, inPurchases) -> {
			final List<Purchase> allPurchases = new ArrayList<>();
			if (inPurchases != null) allPurchases.addAll(inPurchases);
			this.queryPurchasesAsync(BillingClient.ProductType.SUBS, (subsResult, subsPurchases) -> {
				if (subsPurchases != null) allPurchases.addAll(subsPurchases);
				Debug.D(TAG, "Finish query all types purchase async:" + (allPurchases != null ? allPurchases.size() : -1));
				this.notifyPurchasesResponse(subsResult, allPurchases, listener);
			});
		});
	}
	public boolean queryPurchasesAsync(String productType, PurchasesResponseListener listener)
	{
		try
		{
			if (productType == null || productType.length()<=0)
			{
				Debug.D(TAG, "Fail query google pay purchases async while productType invalid." + productType);
				this.notifyPurchasesResponse(createBillingResult(BillingResponseCode.ERROR, "ProductType invalid." + productType), null, listener);
				return false;
			}
			BillingClient billingClient = mBillingClient;
			if (billingClient == null)
			{
				Debug.D(TAG, "Fail query google pay purchases async while billingClient invalid.Not initialed? " + productType);
				this.notifyPurchasesResponse(createBillingResult(BillingResponseCode.ERROR, "BillingClient invalid.Not initialed? " + productType), null, listener);
				return false;
			}
			// Like consumeAsync: connect first, then query again on success or hand the connection
			// result to the listener on failure.
			if (!isBillingClientReady())
			{
				Debug.D(TAG, "To connect billing client before query google pay purchases async." + productType);
				return startConnection(new OnBillingClientStateUpdate((isConnected, billingResult) -> {
					if (isConnected && isBillingClientReady()) queryPurchasesAsync(productType, listener);
					else notifyPurchasesResponse(billingResult, null, listener);
				}));
			}
			QueryPurchasesParams.Builder queryPurchasesParamsBuilder = QueryPurchasesParams.newBuilder();
			QueryPurchasesParams queryPurchasesParams = queryPurchasesParamsBuilder != null ? queryPurchasesParamsBuilder.setProductType(productType).build() : null;
			if (queryPurchasesParams == null)
			{
				Debug.D(TAG, "Fail query google pay purchases async while query params invalid. " + productType + " " + queryPurchasesParamsBuilder);
				this.notifyPurchasesResponse(createBillingResult(BillingResponseCode.ERROR, "Query params invalid. " + productType), null, listener);
				return false;
			}
			Debug.D(TAG, "Query google pay purchases async." + "productType=" + productType);
			// Queried purchases also go through onPurchasesUpdated, so a subclass sees them the
			// same way as live updates from the billing flow.
			billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, purchases) -> {
						Debug.D(TAG, "Finish query google pay purchases async." + "productType=" + productType + " " + (purchases != null ? purchases.size() : -1));
						this.onPurchasesUpdated(billingResult, purchases);
						notifyPurchasesResponse(billingResult, purchases, listener);
					}
			);
			return true;
		}
		catch (Exception e)
		{
			Debug.D(TAG, "Exception query google pay purchases async." + "e=" + e + " " + productType);
			this.notifyPurchasesResponse(createBillingResult(BillingResponseCode.ERROR, "Exception query google pay purchases async." + "e=" + e + " " + productType), null, listener);
			return false;
		}
	}

	/**
	 * True only for a current client whose last attempt ended OK and that has not disconnected
	 * since.
	 */
	public final boolean isBillingClientReady()
	{
		return (mBillingClient != null && mBillingConnectionState == BILLING_CONNECTION_CONNECTED);
	}
	protected final Purchase findPurchaseByTgsOrderId(String tgsOrederId, List<Purchase> purchases)
	{
		int totalPurchases = (purchases != null ? purchases.size() : -1);
		for (int i = 0; i < totalPurchases; i++)
		{
			Purchase purchase = purchases.get(i);
			if (purchase == null) continue;
			AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
			if (identifiers == null) continue;
			String orderId = identifiers.getObfuscatedProfileId();
			if (orderId == null || tgsOrederId == null) continue;
			if (orderId.equals(tgsOrederId)) return purchase;
		}
		return null;
	}
	/**
	 * Builds synthetic results so every local failure is reported through the same callback types
	 * the library uses.
	 */
	protected final BillingResult createBillingResult(int responseCode, String msg)
	{
		return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(msg).build();
	}

	/**
	 * Each notify helper tolerates a null listener and returns whether a callback was made.
	 */
	private final boolean notifyPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases, PurchasesUpdatedListener listener)
	{
		if (listener != null)
		{
			listener.onPurchasesUpdated(billingResult, purchases);
			return true;
		}
		return false;
	}

	private final boolean notifyPurchasesResponse(BillingResult billingResult, List<Purchase> purchases, PurchasesResponseListener listener)
	{
		if (listener != null)
		{
			listener.onQueryPurchasesResponse(billingResult, purchases);
			return true;
		}
		return false;
	}

	private final boolean notifyProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetails, OnProductDetailsList response)
	{
		if (response != null)
		{
			response.onResult(billingResult, skuDetails);
			return true;
		}
		return false;
	}

	private final boolean notifyAcknowledgePurchaseResponseListener(BillingResult billingResult, AcknowledgePurchaseResponseListener listener)
	{
		if (listener != null)
		{
			listener.onAcknowledgePurchaseResponse(billingResult);
			return true;
		}
		return false;
	}

	private final boolean notifyConsumeResponseListener(BillingResult billingResult, String outToken, ConsumeResponseListener listener)
	{
		if (listener != null)
		{
			listener.onConsumeResponse(billingResult, outToken);
			return true;
		}
		return false;
	}
}
