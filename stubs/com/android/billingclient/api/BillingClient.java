package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Play Billing's BillingClient in this app's build. There is no store here: nothing
 * is owned, and a purchase flow answers ITEM_UNAVAILABLE. Only a test's own call of
 * setOwnedForTest marks a product as bought.
 */
public class BillingClient {
    public static final int OK = 0;
    public static final int ITEM_UNAVAILABLE = 4;
    private static final List<String> owned = new ArrayList<>();
    private final PurchasesUpdatedListener listener;

    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(int responseCode, List<String> purchases);
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static void setOwnedForTest(String productId, boolean isOwned) {
        if (isOwned) owned.add(productId); else owned.remove(productId);
    }

    public List<String> queryPurchases() {
        return new ArrayList<>(owned);
    }

    public int launchBillingFlow(Activity activity, String productId) {
        // The listener hears ITEM_UNAVAILABLE inside this call, before it returns, unlike Play
        // Billing, which reports purchase updates to the listener later.
        listener.onPurchasesUpdated(ITEM_UNAVAILABLE, null);
        return ITEM_UNAVAILABLE;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
