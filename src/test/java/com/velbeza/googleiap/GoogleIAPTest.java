/*
 * Runs the GoogleIAP Unity plug-in against PlayBillingService under Robolectric and checks the
 * UnitySendMessage calls it makes, read back from the log lines UnityPlayer writes under the tag
 * Unity. setUp clears the static instance, registers a fresh service, starts the activity and
 * calls init, then pumps until OnInitialized arrives. Each test then calls the plug-in as a C#
 * script would; for purchases, the service is made to answer the purchase screen. Purchases come
 * back canceled unless setPaid was called, and a paid one fails the signature check. Consume and
 * subscription status see owned items only after restoreTransaction.
 */
package com.velbeza.googleiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.PlayBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GoogleIAPTest {
    // A game passes its licence key from the Play Console; the stand-in store cannot sign for it.
    static final String LICENSE_KEY = "LICENSE_KEY_FROM_THE_PLAY_CONSOLE";

    private ActivityController<GoogleIAP> unity;
    private PlayBillingService store;

    /** What Unity does: starts the activity, then a C# script calls init. The store is given two products. */
    static ActivityController<GoogleIAP> start(PlayBillingService store) throws Exception {
        // One product of each type, so the service's type filtering can be seen: gold_pack for
        // purchases, vip_month for subscriptions.
        store.addProduct("gold_pack", "inapp", "$0.99", "Gold pack");
        store.addProduct("vip_month", "subs", "$4.99", "VIP month");
        ActivityController<GoogleIAP> unity = Robolectric.buildActivity(GoogleIAP.class).setup();
        // IAPManager names the C# game object; every message starts with it.
        GoogleIAP.instance().init(LICENSE_KEY, "IAPManager");
        // billing initializes on a background thread, then on the main one
        for (int i = 0; i < 500 && !messages().contains("IAPManager.OnInitialized()"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return unity;
    }

    /** What UnitySendMessage handed to C#. */
    static List<String> messages() {
        // Rebuilt from the log on each call, in logged order, so it grows as the plug-in sends
        // more.
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Last message under a tag; throws if none was logged.
     */
    private static String last(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.get(logs.size() - 1).msg;
    }

    @Before
    public void setUp() throws Exception {
        // Instance is static, so it is cleared before a new service and activity are set up.
        GoogleIAP.Instance = null;
        store = PlayBillingService.register(RuntimeEnvironment.getApplication());
        unity = start(store);
    }

    @Test
    public void initBindsBillingAndReportsBack() {
        // Init is expected to send exactly these two messages, restored history before
        // initialized.
        assertEquals(Arrays.asList("IAPManager.OnPurchaseHistoryRestored()", "IAPManager.OnInitialized()"), messages());
    }

    @Test
    public void queriesAnswerFromTheBoundService() {
        GoogleIAP iap = GoogleIAP.instance();
        assertTrue(iap.isAvailable());
        assertTrue(iap.canPurchase());
        assertTrue(iap.isOneTimePurchaseSupported());
        assertTrue(iap.isSubscriptionUpdateSupported());
    }

    @Test
    public void unpaidPurchasesAndSubscriptionsFailWithTheStoresAnswer() throws Exception {
        // Each purchase or subscription call leaves a pending buy, which answerPurchaseScreen then
        // answers; nothing is paid, so each comes back canceled.
        GoogleIAP iap = GoogleIAP.instance();
        iap.purchase("gold_pack");
        store.answerPurchaseScreen(unity.get());
        iap.purchaseWithPayload("gold_pack", "level-3");
        store.answerPurchaseScreen(unity.get());
        iap.subscribe("vip_month");
        store.answerPurchaseScreen(unity.get());
        iap.subscribeWithPayload("vip_month", "level-3");
        store.answerPurchaseScreen(unity.get());
        // Messages 0 and 1 come from init; the next four are the failures, each carrying 1, the
        // canceled code the service answers with.
        assertEquals(Collections.nCopies(4, "IAPManager.OnPurchaseFail(1)"), messages().subList(2, 6));
    }

    @Test
    public void unknownProductFailsAtOnce() {
        // No answerPurchaseScreen is needed: the service refuses the buy intent for an unknown
        // product, so the failure comes at once.
        GoogleIAP.instance().purchase("no_such_item");
        assertEquals("IAPManager.OnPurchaseFail(101)", last("Unity"));
    }

    @Test
    public void paidPurchaseIsRefusedByTheSignatureCheck() throws Exception {
        store.setPaid("gold_pack");
        GoogleIAP.instance().purchase("gold_pack");
        // The paid purchase comes back OK but with the service's own signature, which the check
        // refuses, so a failure is reported, not a success.
        store.answerPurchaseScreen(unity.get());
        assertEquals("IAPManager.OnPurchaseFail(102)", last("Unity"));
    }

    @Test
    public void consumeAndSubscriptionStatusFollowWhatRestoreTransactionLoads() throws Exception {
        GoogleIAP iap = GoogleIAP.instance();
        // Before any restore, consume reports 0 and the subscription status is 0.
        iap.consume("gold_pack");
        assertEquals("IAPManager.OnConsumeResult(gold_pack;0)", last("Unity"));
        iap.getSubscriptionTransactionDetails("vip_month");
        assertEquals("IAPManager.OnSubscriptionTransactionDetail(vip_month;0)", last("Unity"));

        store.setPaid("gold_pack");
        store.setPaid("vip_month");
        // restoreTransaction is expected to load the paid purchases, so the first consume reports
        // 1. The service removes a consumed purchase, and a second consume reports 0 again.
        iap.restoreTransaction();
        iap.consume("gold_pack");
        assertEquals("IAPManager.OnConsumeResult(gold_pack;1)", last("Unity"));
        iap.consume("gold_pack");
        assertEquals("IAPManager.OnConsumeResult(gold_pack;0)", last("Unity"));
        iap.getSubscriptionTransactionDetails("vip_month");
        assertEquals("IAPManager.OnSubscriptionTransactionDetail(vip_month;1)", last("Unity"));
    }

    @Test
    public void listingDetailsAreFetchedAndLogged() {
        // Ids are joined with semicolons. The service returns only products of the asked type, so
        // each listing holds one product. Its JSON has no amount or currency, which gives 0.000000
        // and an empty currency.
        GoogleIAP.instance().getPurchaseListingDetails("gold_pack;vip_month");
        assertEquals("IAPManager.OnPurchaseListingDetail()", last("Unity"));
        assertEquals("getPurchaseListingDetails Result: [gold_pack: Gold pack() 0.000000 in  ($0.99)]", last("GoogleIAP"));
        GoogleIAP.instance().getSubscriptionListingDetails("gold_pack;vip_month");
        assertEquals("IAPManager.OnSubscriptionListingDetail()", last("Unity"));
        assertEquals("getPurchaseListingDetails Result: [vip_month: VIP month() 0.000000 in  ($4.99)]", last("GoogleIAP"));
    }

    @Test
    public void onDestroyReleasesBilling() {
        // After destroy, the plug-in is expected to have released billing, so canPurchase turns
        // false.
        unity.destroy();
        assertFalse(GoogleIAP.instance().canPurchase());
    }
}
