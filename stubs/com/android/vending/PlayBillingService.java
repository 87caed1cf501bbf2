/*
 * Keeps products and owned purchases in two in-memory maps and is reached through a Robolectric
 * bind registration, not the Play Store app. getBuyIntent remembers one pending product and
 * payload. answerPurchaseScreen sends that product's result to the activity's last intent-sender
 * request, so calls must alternate buy, then answer.
 */
package com.android.vending;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's in-app billing service (the Play Store is not rebuilt), which the
 * billing library binds to. It holds the products it is given and the purchases it owns. Every
 * purchase screen answers unpaid, unless the test's own call to setPaid paid for that product; it
 * cannot sign as Google does, so the library's signature check refuses a paid purchase.
 */
public class PlayBillingService extends IInAppBillingService.Stub {
    private static final int OK = 0, USER_CANCELED = 1, UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;
    private static final String SIGNATURE = "not-signed-by-google";

    private final Application application;
    private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
    private String pendingId, pendingPayload;

    private PlayBillingService(Application application) {
        this.application = application;
    }

    // registers a new service with Robolectric for the library's bind intent
    public static PlayBillingService register(Application application) {
        PlayBillingService service = new PlayBillingService(application);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(bind, new ResolveInfo());
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), service);
        return service;
    }

    // type is "inapp" or "subs"
    public void addProduct(String id, String type, String price, String title) throws JSONException {
        // The details JSON holds only productId, type, price and title. Play also sends
        // price_amount_micros and price_currency_code, so listings here show 0.000000 and no
        // currency.
        products.put(id, new JSONObject().put("productId", id).put("type", type).put("price", price).put("title", title));
    }

    // the test's own call: the user has paid for this product, so the store owns a purchase of it
    public void setPaid(String id) throws JSONException {
        owned.put(id, new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", application.getPackageName())
                .put("productId", id).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", UUID.randomUUID().toString()));
    }

    // the purchase screen's answer to the activity that started it
    public void answerPurchaseScreen(Activity activity) throws JSONException {
        JSONObject purchase = owned.get(pendingId);
        Intent data = new Intent().putExtra("RESPONSE_CODE", purchase == null ? USER_CANCELED : OK);
        if (purchase != null) {
            data.putExtra("INAPP_PURCHASE_DATA", purchase.put("developerPayload", pendingPayload).toString())
                    .putExtra("INAPP_DATA_SIGNATURE", SIGNATURE);
        }
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                purchase == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) || "subs".equals(type) ? OK : UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        ArrayList<String> details = new ArrayList<String>();
        for (String id : skus.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = products.get(id);
            if (product != null && type.equals(product.optString("type"))) {
                details.add(product.toString());
            }
        }
        Bundle result = response(OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String id, String type, String developerPayload) {
        JSONObject product = products.get(id);
        if (product == null || !type.equals(product.optString("type"))) {
            return response(ITEM_UNAVAILABLE);
        }
        pendingId = id;
        pendingPayload = developerPayload;
        Bundle result = response(OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(application, 0,
                new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending"),
                PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // continuationToken is ignored: every matching purchase comes back in one bundle with no
        // INAPP_CONTINUATION_TOKEN, whereas Play can page results through that token.
        ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (JSONObject purchase : owned.values()) {
            if (type.equals(products.get(purchase.optString("productId")).optString("type"))) {
                data.add(purchase.toString());
                signatures.add(SIGNATURE);
            }
        }
        Bundle result = response(OK);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, JSONObject> purchase : owned.entrySet()) {
            if (purchaseToken.equals(purchase.getValue().optString("purchaseToken"))) {
                owned.remove(purchase.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    // the plug-in's paths call none of the rest: unsupported

    @Override
    public int stub(int apiVersion, String packageName, String type) { return UNAVAILABLE; }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldIds, String id,
            String type, String developerPayload) { return response(UNAVAILABLE); }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String id, String type,
            String developerPayload, Bundle extraParams) { return response(UNAVAILABLE); }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken,
            Bundle extraParams) { return response(UNAVAILABLE); }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return UNAVAILABLE;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
