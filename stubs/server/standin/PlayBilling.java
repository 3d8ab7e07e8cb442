/*
 * Stand-in for Google Play's in-app billing service (IInAppBillingService from Checkout's jar),
 * which is not here. It answers billing supported, details for each SKU asked about (a title and a
 * price), the purchases recorded so far (none unless a test records one), a buy intent, and OK for
 * consumePurchase. It holds no store key, so what it reports is never validly signed.
 */
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBilling extends IInAppBillingService.Stub {

    private final Context context;
    private final ArrayList<String> purchases = new ArrayList<>();

    public PlayBilling(Context context) {
        this.context = context;
    }

    /** A test's own purchase of sku: recorded, and returned as the store's result for the buy intent. */
    public Intent recordPurchase(String sku) throws JSONException {
        String data = new JSONObject().put("orderId", "order-" + purchases.size()).put("packageName", context.getPackageName())
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", "token-" + sku).toString();
        purchases.add(data);
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", "unsigned");
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                details.add(new JSONObject().put("productId", sku).put("type", type).put("title", "Подписка на месяц")
                        .put("description", "Без рекламы").put("price", "99,00 ₽").put("price_amount_micros", 99000000L)
                        .put("price_currency_code", "RUB").toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle bundle = ok();
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = ok();
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = ok();
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases));
        ArrayList<String> signatures = new ArrayList<>();
        for (int i = 0; i < purchases.size(); i++)
            signatures.add("unsigned");
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return 0;
    }

    private static Bundle ok() {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        return bundle;
    }
}
