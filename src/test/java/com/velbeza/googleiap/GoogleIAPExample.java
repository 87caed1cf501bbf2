package com.velbeza.googleiap;

import com.android.vending.PlayBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Unity's part, with Robolectric as its Android: mvn -q test -Dtest=GoogleIAPExample */
@RunWith(RobolectricTestRunner.class)
public class GoogleIAPExample {
    @Test
    public void run() throws Exception {
        PlayBillingService store = PlayBillingService.register(RuntimeEnvironment.getApplication());
        // Unity starts the GoogleIAP activity; a C# script calls init("...", "IAPManager")
        ActivityController<GoogleIAP> unity = GoogleIAPTest.start(store);

        // then the C# script's calls
        GoogleIAP iap = GoogleIAP.instance();
        System.out.println("isAvailable " + iap.isAvailable() + ", canPurchase " + iap.canPurchase() + ", one-time "
                + iap.isOneTimePurchaseSupported() + ", subscription update " + iap.isSubscriptionUpdateSupported());
        iap.getPurchaseListingDetails("gold_pack");
        iap.purchase("gold_pack");
        store.answerPurchaseScreen(unity.get());
        iap.consume("gold_pack");
        iap.restoreTransaction();
        iap.getSubscriptionTransactionDetails("vip_month");

        for (String message : GoogleIAPTest.messages()) {
            System.out.println("UnitySendMessage " + message);
        }
    }
}
