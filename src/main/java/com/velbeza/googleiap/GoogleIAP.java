/*
 * Bridges a Unity game to Google Play billing through the anjlab BillingProcessor. Calls go
 * through the shared object from instance(). init stores the current Unity activity and the
 * receiver name and builds mBp, which every billing call then uses, so init must come first.
 * Results return as UnitySendMessage calls to the object named by _msgManager, with payloads such
 * as "productId;1". The class is also an activity, and its onActivityResult and onDestroy forward
 * to the shared instance's processor.
 */
package com.velbeza.googleiap;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleIAP extends UnityPlayerActivity implements BillingProcessor.IBillingHandler
{        
    ////////////////////////////////////
    //
    // Public interface
    //
    ////////////////////////////////////
    
    public boolean        isOneTimePurchaseSupported() { return mBp.isOneTimePurchaseSupported(); }
    public boolean        isSubscriptionUpdateSupported() { return mBp.isSubscriptionUpdateSupported(); }
    /**
     * Passes the activity saved by init, which is null until init has run.
     */
    public boolean        isAvailable () { return BillingProcessor.isIabServiceAvailable (_unityPlayerActivity); }
    /**
     * False until the processor is initialized; OnInitialized is sent when onBillingInitialized is
     * called.
     */
    public boolean        canPurchase() { return mBp.isInitialized(); }

    static GoogleIAP      Instance;
    
    /**
     * Creates the shared object lazily under mLockObj. The second null check inside the lock stops
     * two threads that both saw null from each creating one.
     */
    public static GoogleIAP instance() {
        if (Instance == null) {
            synchronized (mLockObj) {
                if (Instance == null) {
                    Instance = new GoogleIAP();
                }
            }
        }
        return Instance;
    }

    /**
     * Both fields are assigned before mBp is created, because the handler callbacks on this object
     * send to _msgManager and purchases need the activity.
     */
    public void init(String licenseKey, String msgManager)
    {
        _unityPlayerActivity = UnityPlayer.currentActivity;
        _msgManager = msgManager;
        mBp = BillingProcessor.newBillingProcessor(_unityPlayerActivity, licenseKey, this);
        new Thread(new Runnable() {
            public void run() {
                mBp.initialize();                
                log("initialing");
            }
        }).run();       
    }
    
    /**
     * The outcome arrives through onProductPurchased or onBillingError, not as a return value.
     */
    public void purchase(String productId)
    {        
        log("purchase: " + productId);
        mBp.purchase (_unityPlayerActivity, productId);
    }
    
    public void purchaseWithPayload(String productId, String developerPayload)
    {
        log("purchaseWithPayload: " + productId);
        mBp.purchase(_unityPlayerActivity, productId, developerPayload);
    }
    
    public void subscribe(String productId)
    {
        log("subscribe: " + productId);
        mBp.subscribe(_unityPlayerActivity, productId);
    }
    
    public void subscribeWithPayload(String productId, String developerPayload)
    {
        log("subscribeWithPayload: " + productId);
        mBp.subscribe(_unityPlayerActivity, productId, developerPayload);
    }

    /**
     * Sends OnConsumeResult as the id, a semicolon and 1 or 0; a successful consume of "coins"
     * reports "coins;1".
     */
    public void consume(final String productId)
    {
        new Thread(new Runnable() {
            public void run() {
            log("consume: " + productId);
                boolean consumed = mBp.consumePurchase(productId);
                UnityPlayer.UnitySendMessage(_msgManager, "OnConsumeResult", productId + ";" + (consumed?1:0));
            }
        }).run();
    }
    
    /**
     * No message is sent to Unity from this method itself.
     */
    public void restoreTransaction()
    {
        log("restoreTransaction: ");
        mBp.loadOwnedPurchasesFromGoogle();
    }
    
    /**
     * productIds is a semicolon-separated list, so "a;b" becomes [a, b]. The details are only
     * logged, and OnPurchaseListingDetail is sent with an empty payload.
     */
    public void getPurchaseListingDetails(final String productIds)
    {
        new Thread(new Runnable() {
            public void run() {
            log("getPurchaseListingDetails: " + productIds);

                ArrayList<String> productList = new ArrayList<String>(Arrays.asList(productIds.split(";")));
                List<SkuDetails> result = mBp.getPurchaseListingDetails(productList);
                
            log("getPurchaseListingDetails Result: " + result);

                UnityPlayer.UnitySendMessage(_msgManager, "OnPurchaseListingDetail", "");
            }
        }).run();
    }
    
    /**
     * Uses the same split and empty-payload reply as the purchase version, but sends
     * OnSubscriptionListingDetail.
     */
    public void getSubscriptionListingDetails(final String productIds)
    {
        new Thread(new Runnable() {
            public void run() {
            log("getSubscriptionListingDetails: " + productIds);
                ArrayList<String> productList = new ArrayList<String>(Arrays.asList(productIds.split(";")));
                List<SkuDetails> result = mBp.getSubscriptionListingDetails(productList);
                
            log("getPurchaseListingDetails Result: " + result);

                UnityPlayer.UnitySendMessage(_msgManager, "OnSubscriptionListingDetail", "");
            }
        }).run();
    }

    /**
     * Reports ";1" only when details exist and the state is PurchasedSuccessfully. Both missing
     * details and any other state report ";0", so the receiver cannot tell them apart.
     */
    public void getSubscriptionTransactionDetails(final String productId)
    {
        new Thread(new Runnable() {
            public void run() {
            log("getSubscriptionTransactionDetails: " + productId);
                TransactionDetails result = mBp.getSubscriptionTransactionDetails(productId);
                
            log("getSubscriptionTransactionDetails Result: " + result);
                if (result != null) {
                    if (result.purchaseInfo.purchaseData.purchaseState == PurchaseState.PurchasedSuccessfully )
                    {
                        UnityPlayer.UnitySendMessage(_msgManager, "OnSubscriptionTransactionDetail", productId + ";1");
                    }
                    else
                    {
                       UnityPlayer.UnitySendMessage(_msgManager, "OnSubscriptionTransactionDetail", productId + ";0");
                    }
                }
                else
                {
                    UnityPlayer.UnitySendMessage(_msgManager, "OnSubscriptionTransactionDetail", productId + ";0");
                }

            }
        }).run();
    }


    ////////////////////////////////////
    //
    // IBillingHandler implementation
    //
    ////////////////////////////////////
    
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // The id sent comes from the purchase data in details, not from the productId argument.
        log("onProductPurchased: " + productId + ";" + details);
        UnityPlayer.UnitySendMessage(_msgManager, "OnPurchaseOK", details.purchaseInfo.purchaseData.productId);
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        log("onBillingError: " + errorCode);
        // The code is sent as decimal text, for example "3".
        UnityPlayer.UnitySendMessage(_msgManager, "OnPurchaseFail", ""+errorCode);
    }

    @Override
    public void onBillingInitialized() {
        log("initialized");
        UnityPlayer.UnitySendMessage(_msgManager, "OnInitialized", "");
    }

    @Override
    public void onPurchaseHistoryRestored() {
        log("onPurchaseHistoryRestored");  
        UnityPlayer.UnitySendMessage(_msgManager, "OnPurchaseHistoryRestored",  "");
    }

    
    ////////////////////////////////////
    //
    // Protected
    //
    ////////////////////////////////////
    
    @Override 
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Passes the activity result to the processor so it can complete a purchase flow and call
        // this handler. The super call still runs for every request.
        log("onActivityResult: " + instance().mBp);
        if (instance().mBp != null ) {
            instance().mBp.handleActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onDestroy() {
        log("onDestroy");          
        // As in onActivityResult, billing is instance()'s; its mBp is null when init was never called.
        if (instance().mBp != null) {
            instance().mBp.release();
        }
        super.onDestroy();
    }

    ////////////////////////////////////
    //
    // Private
    //
    ////////////////////////////////////    

    private Activity  _unityPlayerActivity;
    /**
     * Name of the Unity object that receives every UnitySendMessage in this class.
     */
    private String    _msgManager;

    /**
     * Null until init; every billing call except isAvailable dereferences it.
     */
    BillingProcessor mBp;

    /**
     * Static, so the lock exists before any instance does.
     */
    static Object mLockObj = new Object();
    
    /**
     * Each message goes to logcat at info level under the "GoogleIAP" tag.
     */
    void log(String msg) {
        Log.i("GoogleIAP", msg);
    }
}
