/*
 * Wraps the Play Billing client as a singleton that tracks whether the single in-app product
 * "premium" is offered and owned. A successful connection queries product details, that reply
 * queries existing purchases, and results of a purchase flow arrive through onPurchasesUpdated.
 * Both purchase paths map the first signature-checked premium purchase to a PurchasedState,
 * acknowledging it first if needed, and post changes to the listener on the main thread, with
 * lastSendPremiumState keeping a state from being sent twice. Failed setups and disconnects retry
 * after a delay that doubles up to fifteen minutes.
 */
package com.hm.randomslideshow;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.List;

public class Billing implements PurchasesUpdatedListener, BillingClientStateListener,
	PurchasesResponseListener, SkuDetailsResponseListener {

	private static final String KEY = "YOUR_BASE64_PUBLIC_KEY";
	private static final String PREMIUM_ID = "premium";

	public interface PremiumChangeListener {
		void onPremiumProductAvailableChanged(boolean available);
		void onPremiumStateChanged(PurchasedState purchasedState);
	}
	private static final long RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L;
	private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * 60L * 1000L;
	public enum PurchasedState {UNDETERMINED, PENDING, PURCHASED, NOT_PURCHASED};
	private static Billing instance = null;
	/**
	 * Static main-looper handler through which every listener call is posted, so listeners run on
	 * the main thread.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private PremiumChangeListener premiumChangeListener;
	private final BillingClient billingClient;
	private boolean isConnected;
	private long reconnectMilliseconds;
	private SkuDetails premiumDetails;
	private PurchasedState premiumState;
	/**
	 * Last state handed to the listener; each path compares against it so a change is reported
	 * once.
	 */
	private PurchasedState lastSendPremiumState;
	private boolean isPremiumProductAvailable;
	/**
	 * Set by the first setup result, success or failure; refresh does nothing before that.
	 */
	private boolean setupDone;

	private Billing(final Context appContext, final PremiumChangeListener premiumChangeListener) {
		super();
		isConnected = false;
		reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
		premiumState = PurchasedState.UNDETERMINED;
		lastSendPremiumState = PurchasedState.UNDETERMINED;
		isPremiumProductAvailable = false;
		this.premiumChangeListener = premiumChangeListener;
		// Pending purchases are enabled, so the PENDING branch of both purchase loops can be
		// reached.
		billingClient = BillingClient.newBuilder(appContext)
			.setListener(this)
			.enablePendingPurchases()
			.build();
		billingClient.startConnection(this);
	}

	/**
	 * Only the first call builds the client from appContext; later calls ignore the context and
	 * only replace the listener.
	 */
	public static Billing getInstance(final Context appContext, final PremiumChangeListener listener) {
		if (instance == null) {
			synchronized (Billing.class) {
				if (instance == null) {
					instance = new Billing(appContext, listener);
				}
			}
		} else {
			instance.premiumChangeListener = listener;
		}
		return instance;
	}

	public PurchasedState getPremiumState() {
		return premiumState;
	}

	public boolean isPremiumProductAvailable() {
		return isPremiumProductAvailable;
	}

	public void setPremiumChangeListener(final PremiumChangeListener premiumChangeListener) {
		this.premiumChangeListener = premiumChangeListener;
	}

	public void purchasePremium(final Activity activity) {
		// Does nothing until onSkuDetailsResponse has found the premium SKU; the outcome of the
		// flow comes back through onPurchasesUpdated.
		if (isPremiumProductAvailable && premiumDetails != null) {
			final BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
				.setSkuDetails(premiumDetails)
				.build();
			billingClient.launchBillingFlow(activity, billingFlowParams);
		}
	}

	public void refresh() {
		// kein Refresh, wenn noch erste Schritte offen sind
		if (!setupDone) {
			return;
		}
		// noch nicht gemeldeten Premium-Status an den Listener schicken
		if (lastSendPremiumState != premiumState && premiumChangeListener != null) {
			lastSendPremiumState = premiumState;
			// The lambda reads the field when it runs, so it reports whatever was last sent at
			// that moment.
			handler.post(() -> {
				premiumChangeListener.onPremiumStateChanged(lastSendPremiumState);
			});
		}
		// Purchases are queried only while connected; the reply arrives in
		// onQueryPurchasesResponse.
		if (isConnected) {
			refreshPurchasesAsync();
		}
	}

	/**
	 * Update durch den Kaufvorgang
	 */
	@Override
	public void onPurchasesUpdated(final BillingResult billingResult, final List<Purchase> list) {
		// Canceled or failed flows and a null list leave the state unchanged.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
			processPurchases(list);
		}
	}

	/**
	 * Wird aufgerufen, wenn der Service nicht mehr verbunden ist
	 */
	@Override
	public void onBillingServiceDisconnected() {
		isConnected = false;
		retryBillingServiceConnectionWithExponentialBackoff();
	}

	/**
	 * Wird aufgerufen, wenn der Verbindungsaufbau zum Service abgeschlossen ist
	 */
	@Override
	public void onBillingSetupFinished(final BillingResult billingResult) {
		int responseCode = billingResult.getResponseCode();
		// Cleared first so any non-OK code leaves the client treated as disconnected until a retry
		// succeeds.
		isConnected = false;
		setupDone = true;
		if (responseCode == BillingClient.BillingResponseCode.OK) {
			// The BillingClient is ready. You can query purchases and products here.
			isConnected = true;
			reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
			querySkuDetailsAsync();
		} else {
			retryBillingServiceConnectionWithExponentialBackoff();
		}
	}

	/**
	 * Wird aufgerufen, um abzufragen, ob es SKUs gibt, die zum Kauf angeboten werden.
	 */
	@Override
	public void onSkuDetailsResponse(final BillingResult billingResult, final List<SkuDetails> list) {
		// Only the SKU equal to PREMIUM_ID marks the product available; a later response does not
		// reset the flag.
		if (list != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			for (SkuDetails skuDetails : list) {
				if (skuDetails.getSku().equals(PREMIUM_ID)) {
					premiumDetails = skuDetails;
					isPremiumProductAvailable = true;
					if (premiumChangeListener != null) {
						handler.post(() -> {
							premiumChangeListener.onPremiumProductAvailableChanged(true);
						});
					}
					break;
				}
			}
		}
		// Purchases are queried even when the details request failed, so ownership can be known
		// without a price.
		refreshPurchasesAsync();
	}

	/**
	 * Wird aufgerufen, um abzufragen, ob es Käufe gibt
	 */
	@Override
	public void onQueryPurchasesResponse(final BillingResult billingResult, final List<Purchase> list) {
		// On error the state stays as it was, so UNDETERMINED can persist until a later refresh.
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			Utils.Log("Error " + billingResult.getDebugMessage());
		} else {
			refreshPurchases(list);
		}
	}

	private boolean isPurchaseSignatureValid(final Purchase purchase) {
		// A purchase that fails this check is skipped by both purchase loops as if absent.
		return Security.verifyPurchase(KEY, purchase.getOriginalJson(), purchase.getSignature());
	}

	private void retryBillingServiceConnectionWithExponentialBackoff() {
		handler.postDelayed(() -> {
			billingClient.startConnection(this);
		}, reconnectMilliseconds);
		// The next retry doubles after each scheduling: 1 s, 2 s, 4 s up to 512 s, then 1024 s is
		// capped at 900 s; a successful setup resets it to 1 s.
		reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
	}

	private void processPurchases(final List<Purchase> purchases) {
		// nur der erste gültige Premium-Kauf wird ausgewertet
		loop: for (Purchase purchase : purchases) {
			if (!isPurchaseSignatureValid(purchase)) {
				continue;
			}
			for (String s : purchase.getSkus()) {
				if (s.equals(PREMIUM_ID)) {
					// Snapshot taken before the switch; the acknowledge callback compares against
					// it, not against the field when the callback runs.
					PurchasedState myLast = lastSendPremiumState;
					boolean sendListener = true;
					switch (purchase.getPurchaseState()) {
						case Purchase.PurchaseState.PENDING:
							premiumState = PurchasedState.PENDING;
							break;
						case Purchase.PurchaseState.PURCHASED:
							if (purchase.isAcknowledged()) {
								premiumState = PurchasedState.PURCHASED;
							} else {
								// An unacknowledged purchase is reported only once
								// acknowledgePurchase returns OK; any other result leaves the
								// state unchanged until a later query.
								sendListener = false;
								AcknowledgePurchaseParams acknowledgePurchaseParams =
									AcknowledgePurchaseParams.newBuilder()
										.setPurchaseToken(purchase.getPurchaseToken())
										.build();
								billingClient.acknowledgePurchase(acknowledgePurchaseParams,
									(billingResult) -> {
										if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
											premiumState = PurchasedState.PURCHASED;
											if (myLast != PurchasedState.PURCHASED && premiumChangeListener != null) {
												lastSendPremiumState = PurchasedState.PURCHASED;
												handler.post(() -> {
													premiumChangeListener.onPremiumStateChanged(lastSendPremiumState);
												});
											}
										}
								});
							}
							break;
						case Purchase.PurchaseState.UNSPECIFIED_STATE:
							premiumState = PurchasedState.NOT_PURCHASED;
					}
					if (sendListener) {
						// Example: a snapshot of PENDING and an acknowledged PURCHASED purchase
						// sends PURCHASED; a repeat of the same update finds the snapshot equal
						// and sends nothing.
						if (myLast != premiumState && premiumChangeListener != null) {
							lastSendPremiumState = premiumState;
							handler.post(() -> {
								premiumChangeListener.onPremiumStateChanged(lastSendPremiumState);
							});
						}
					}
					break loop;
				}
			}
		}
	}

	/**
	 * Asks only for the premium in-app SKU; the reply goes to onSkuDetailsResponse.
	 */
	private void querySkuDetailsAsync() {
		final SkuDetailsParams params = SkuDetailsParams.newBuilder()
			.setType(BillingClient.SkuType.INAPP)
			.setSkusList(Collections.singletonList(PREMIUM_ID))
			.build();
		billingClient.querySkuDetailsAsync(params, this);
	}

	private void refreshPurchasesAsync() {
		// Query for purchases.
		billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
	}

	private void refreshPurchases(final List<Purchase> list) {
		for (Purchase purchase : list) {
			if (!isPurchaseSignatureValid(purchase)) {
				continue;
			}
			for (String s : purchase.getSkus()) {
				if (s.equals(PREMIUM_ID)) {
					final PurchasedState myLast = lastSendPremiumState;
					boolean sendListener = true;
					switch (purchase.getPurchaseState()) {
						case Purchase.PurchaseState.PENDING:
							premiumState = PurchasedState.PENDING;
							break;
						case Purchase.PurchaseState.PURCHASED:
							if (purchase.isAcknowledged()) {
								premiumState = PurchasedState.PURCHASED;
							} else {
								sendListener = false;
								AcknowledgePurchaseParams acknowledgePurchaseParams =
									AcknowledgePurchaseParams.newBuilder()
										.setPurchaseToken(purchase.getPurchaseToken())
										.build();
								billingClient.acknowledgePurchase(acknowledgePurchaseParams,
									(billingResult) -> {
										if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
											premiumState = PurchasedState.PURCHASED;
											if (myLast != PurchasedState.PURCHASED && premiumChangeListener != null) {
												lastSendPremiumState = PurchasedState.PURCHASED;
												handler.post(() -> {
													premiumChangeListener.onPremiumStateChanged(lastSendPremiumState);
												});
											}
										}
									});
							}
							break;
						case Purchase.PurchaseState.UNSPECIFIED_STATE:
							premiumState = PurchasedState.NOT_PURCHASED;
					}
					if (sendListener) {
						if (myLast != premiumState && premiumChangeListener != null) {
							lastSendPremiumState = premiumState;
							handler.post(() -> {
								premiumChangeListener.onPremiumStateChanged(lastSendPremiumState);
							});
						}
					}
					// Returning after the first premium match means the fallback below runs only
					// when no valid premium purchase is in the list.
					return;
				}
			}
		}
		// kein Premium-Kauf gefunden
		if (premiumState == PurchasedState.UNDETERMINED) {
			premiumState = PurchasedState.NOT_PURCHASED;
			if (premiumChangeListener != null && premiumState != lastSendPremiumState) {
				lastSendPremiumState = premiumState;
				handler.post(() -> {
					premiumChangeListener.onPremiumStateChanged(lastSendPremiumState);
				});
			}

		}
	}
}
