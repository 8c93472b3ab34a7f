/*
 * Runs a single Google Play in-app purchase through to confirmation by the game server.
 * startPurchase stores the product id and SKU, sets up the billing helper and launches the
 * purchase flow with the id as developer payload. The activity result comes back through a global
 * event and is handed to the helper. A finished purchase triggers an inventory query, and an owned
 * purchase with a matching payload is posted to the server. A successful server reply consumes the
 * purchase and applies VIP time in onPurchaseResult. The fields mProductID, mProductName and
 * mHelper are shared by all callbacks, and each callback does nothing once mIsDead is set.
 */
package p4t.smdg.core.framework.money.purchases.google_play;

import android.content.Intent;

import net.sf.json.JSONObject;

import p4t.smdg.R;
import p4t.smdg.billing.IabHelper;
import p4t.smdg.billing.IabResult;
import p4t.smdg.billing.Inventory;
import p4t.smdg.billing.Purchase;
import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.GlobalEventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.network.NetworkManager;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.helpers.IDestructible;
import p4t.smdg.core.framework.money.purchases.AbstractPurchaseHelper;
import p4t.smdg.core.framework.server.amf.AmfInterface;
import p4t.smdg.core.framework.stats.AnalyticsModule;
import p4t.smdg.core.framework.stats.AppInstallReceiver;
import p4t.smdg.core.framework.utils.Strings;
import p4t.smdg.modules.payments.BuyPremiumManager;

public class GooglePurchaseHelper extends AbstractPurchaseHelper implements IDestructible
{	
	public final static String TAG_MONEY = "sm_money";
    
    public final static int REQUEST_CODE = 17671;
    private final static String BASE64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    private final static boolean DEBUG_PURCHASE_LOG = true;
    private IabHelper mHelper = null;

    /**
     * Receives (requestCode, resultCode, Intent) from the global "ON_SM_ACTIVITY_RESULT" event.
     * Only our REQUEST_CODE with non-null data reaches the helper. Any other combination,
     * including a different request code, goes to showError.
     */
    private IEventsListener mOnActivityResult =	new IEventsListener() {
		
		@Override
		public void invoke(Object... args)
		{
			if (!mIsDead)
			{
				int tmpRequestCode	= (Integer) args[0];
				int tmpResultCode	= (Integer) args[1];
				Intent tmpData		= (Intent) args[2];
				
				if ((tmpData != null) && (tmpRequestCode == REQUEST_CODE))
				{
					Out._l(TAG_MONEY + " :: PurchaseHelper :: mOnActivityResult :: handling result ");
					mHelper.handleActivityResult(tmpRequestCode, tmpResultCode, tmpData);
				}
				else
				{
					showError();
				}
			}
		}
	};

    /**
     * Set in startPurchase. It also serves as the developer payload checked in
     * verifyDeveloperPayload and as the service id sent to the server.
     */
    protected int mProductID;
    protected String mProductName = null;

    /**
     * On success or ITEM_ALREADY_OWNED this does not finish the purchase itself. It queries the
     * inventory so that mReceivedInventoryListener can find the owned purchase.
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
        	if (!mIsDead)
        	{
        		Out._l(TAG_MONEY + " :: PurchaseHelper :: mPurchaseFinishedListener");
                if (result.isFailure())
                {
                	Out._l(TAG_MONEY + " :: PurchaseHelper :: mPurchaseFinishedListener :: result.isFailure()");
                	
                	// 7 = BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
                	if (result.getResponse() == 7)
                	{
                		Out._l(TAG_MONEY + " :: PurchaseHelper :: mPurchaseFinishedListener :: BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
                		// An already-owned item is recovered rather than reported. The inventory
                		// query lets the unconsumed purchase be sent to the server and consumed.
                		mHelper.queryInventoryAsync(mReceivedInventoryListener);
                    }
                	else
                	{
                		showError();
                		Out._l(GooglePurchaseHelper.this, TAG_MONEY, "", "mPurchaseFinishedListener error : result.isFailure(): " + result.isFailure());
                	}
                    return;
                }
                // A purchase whose SKU differs from mProductName gets no further handling here.
                if (purchase.getSku().equals(mProductName))
                {
                	Out._l(TAG_MONEY + " :: PurchaseHelper :: mPurchaseFinishedListener :: call queryInventoryAsync");
                    mHelper.queryInventoryAsync(mReceivedInventoryListener);
                }
        	}
        }
    };
    
    /**
     * Looks up the purchase for mProductName. It sends the purchase on only when it exists and its
     * payload matches mProductID; a failed query, a missing purchase or a wrong payload all show
     * the error.
     */
    private IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		@Override
		public void onQueryInventoryFinished(IabResult tmpResult, Inventory tmpInventory)
		{
				if (!mIsDead)
				{
					if (tmpResult.isFailure())
					{
						showError();
						Out._l(GooglePurchaseHelper.this, TAG_MONEY, "failure!", "mReceivedInventoryListener1 :: tmpResult");
					}
					else
					{
						Out._l(GooglePurchaseHelper.this, TAG_MONEY, "success!", "mReceivedInventoryListener :: tmpResult");
						
						// does the user own the requested product?
						Purchase tmpPurchase = tmpInventory.getPurchase(mProductName);
						
						// verify that the developer payload of the purchase is correct.
						if ((tmpPurchase != null) && verifyDeveloperPayload(tmpPurchase))
						{
							Out._l(this, TAG_MONEY, "", "mReceivedInventoryListener :: SKU_purchased. Consuming it.");
	
							// Consumption happens only after the server accepts the purchase, so
							// an unsent purchase stays owned and can be found again by a later
							// inventory query.
							doPurchaseOnOurServer(mProductID, tmpPurchase);
							return;
						}
						
						showError();
						Out._l(GooglePurchaseHelper.this, TAG_MONEY, "failure!", "mReceivedInventoryListener2 :: tmpResult");
					}
				}
		}
	};
	
	/**
	 * Only logs the outcome. VIP time is granted from the server reply in onPurchaseResult, not
	 * here.
	 */
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
	    @Override
        public void onConsumeFinished(Purchase purchase, IabResult result)
	    {
	    		if (!mIsDead)
	    		{
	    			if (result.isSuccess())
	    			{
	    				Out._l(this, TAG_MONEY, "", "mConsumeFinishedListener :: Consumption successful. Provisioning.");
	    			}
	    			else
	    			{
	    				Out._l(this, TAG_MONEY, "mConsumeFinishedListener :: Error while consuming: " + result);
	    			}
	    		}
	    }
	};

    /**
     * The event subscription made here holds this object in the global dispatcher until
     * stopAndDestruct removes it.
     */
    public GooglePurchaseHelper()
    {
    		super();
    		
    		if (!mIsDead)
    		{
	    		mHelper = new IabHelper(UI.getUIContext(), BASE64_ENCODED_PUBLIC_KEY);
	    		mHelper.enableDebugLogging(DEBUG_PURCHASE_LOG, TAG_MONEY);
	    		
	    		GlobalEventDispatcher.getInstance().addEvent("ON_SM_ACTIVITY_RESULT", mOnActivityResult);
    		}
    }

    @Override
    public void setErrorListener(IErrorListener mOnErr)
    {
        this.mErrorListener = mOnErr;
    }

    @Override
    public void startPurchase(Object... args)
    {
    		if (!mIsDead)
    		{
	        UI.showProgress(GooglePurchaseHelper.class, "",
	                UI.getLangString(R.string.please_wait));
	        
	        // args must be (Integer product id, String SKU); any other types throw
	        // ClassCastException before setup starts.
	        mProductID		= (Integer) args[0];
	        mProductName	= (String) args[1];
	
	        Out._l(this, TAG_MONEY, "", "startPurchase()");
	
	        // Billing setup runs again on every startPurchase call, and the purchase flow launches
	        // only from its success callback.
	        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
	        {
	            @Override
	            public void onIabSetupFinished(IabResult result)
	            {
	            		if (!mIsDead)
	            		{
	            			Out._l(TAG_MONEY + " :: PurchaseHelper :: Setup finished");
		
		                if (result.isSuccess())
		                {
			                Out._l(TAG_MONEY + " :: PurchaseHelper :: mHelper  = " + mHelper);
		
			                if (mHelper != null)
			                {
			                	Out._l(GooglePurchaseHelper.this, TAG_MONEY, "", "purchaseFlow()");
			
		                    // The payload is the product id as text, for example 20 becomes "20",
		                    // which verifyDeveloperPayload later compares against.
		                    mHelper.launchPurchaseFlow(UI.getUIContext(), mProductName, REQUEST_CODE, mPurchaseFinishedListener, String.valueOf(mProductID));
		                }
		            }
		            else
		            {
		                showError();
		                Out._l(GooglePurchaseHelper.this, TAG_MONEY, "", "Problem setting up in-app billing: " + result);
		            }
	            }
	        }
	            });
    		}
    }

    /**
     * Returns true only if the payload equals String.valueOf(mProductID), ignoring case. A null
     * payload or a destroyed helper gives false.
     */
    private boolean verifyDeveloperPayload(Purchase p)
    {
    	boolean tmpResult = false;
    	
    	if (!mIsDead)
    	{
	        String tmpPayload = p.getDeveloperPayload();
	
	        if (tmpPayload != null)
	        {
	        		if (tmpPayload.equalsIgnoreCase(String.valueOf(mProductID)))
	        		{
	        			tmpResult = true;
	        		}
	        }
    	}
    	
    	return tmpResult;
    }
    
    /**
     * Waits for NetworkManager's connection check, then sends "proj.sm.buyService" with serviceID
     * and the purchase's original JSON. On success it dismisses progress, consumes the purchase
     * and forwards the reply. On error it offers a retry alert that calls this method again with
     * the same arguments.
     */
    private void doPurchaseOnOurServer(final int serviceID, final Purchase purchase)
    {
    	if (!mIsDead)
    	{
	        final IListener tmpOnError = new IListener()
	        {
	        	@Override
	        	public void onCall(Object... args)
	        	{
	        		if (!mIsDead)
	        		{
		        		UI.stopProgressDialog(GooglePurchaseHelper.class);
				
	                    UI.showSystemAlert(UI.getLangString(R.string.buy_error),
	                            UI.getLangString(R.string.try_again), new IListener()
	                            {
	                    			@Override
	                                public void onCall(Object... args)
	                    			{
	                            		if (!mIsDead)
	                            		{
		                                UI.showProgress(GooglePurchaseHelper.class, "", UI.getLangString(R.string.please_wait));
		                                
		                                doPurchaseOnOurServer(serviceID, purchase);
	                            		}
	                    			}	
	                            });
				        
				        // Passing null takes the no-arguments branch of onPurchaseResult, which
				        // calls showError. That also notifies mErrorListener while the retry alert
				        // stays open.
				        onPurchaseResult(null);
	        		}
	        	}
	        };
	       
	        NetworkManager.getInstance().checkConnection(new IListener()
	        {
				
				@Override
				public void onCall(Object... args)
				{
		    		if (!mIsDead)
		    		{
			            Out._l(this, TAG_MONEY, purchase.getOriginalJson(), "doPurchaseOnOurServer :: purchase.getOriginalJson()");
			
			            AmfInterface.getInstance().requestToServer("proj.sm.buyService", true, new IListener()
			            {
		                    @Override
		                    public void onCall(Object... e)
		                    {
		                    		if (!mIsDead)
		                    		{
		                    			UI.stopProgressDialog(GooglePurchaseHelper.class);
							
					                    // Consuming only after the server reply lets the same SKU
					                    // be bought again.
					                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
							
					                    onPurchaseResult(e);
		                    		}
		                    }
			            }, new IErrorListener()
			            {
			
			                @Override
			                public void onError(Object... e)
			                {
			                		if (!mIsDead)
			                		{
			                			tmpOnError.onCall();
			                		}
			                }
			            }, serviceID, JSONObject.fromObject(purchase.getOriginalJson()));
		    		}
				}
			});
    		}
    }

    @Override
    public void onPurchaseResult(Object... args)
    {
    	if (!mIsDead)
    	{
	        if ((args != null) && (args.length > 0) && (args[0] != null))
	        {
	        	JSONObject tmpResult = JSONObject.fromObject(args[0].toString());
	        	
	            Out._l("sm_BUY_PREMIUM :: BuyPremiumModel :: onCall " + tmpResult.toString());
	            
	            if (tmpResult.optBoolean("OK"))
	            {
	                String tmpStrRef			= AppInstallReceiver.get();
	                String tmpStrRefValue		= "";
		        		
		        		if (Strings.notNullOrZeroLen(tmpStrRef))
		        		{
		        			tmpStrRefValue = tmpStrRef;
		        		}
		        		
		        		// An empty or null referrer leaves just "_", whose length is 1, so no
		        		// suffix is added. A referrer of "abc" appends "_abc" to the stats event.
		        		String str_start_channel_add = "_" + tmpStrRefValue;
		        		
		        		Out._l("sm_ref :: onPurchaseResult ref = " +  tmpStrRef);
		
	                AnalyticsModule.sendYMStats("\u0443\u0441\u043f\u0435\u0448\u043d\u0430\u044f_\u043f\u043e\u043a\u0443\u043f\u043a\u0430_VIP" + ((str_start_channel_add.length() > 1) ? str_start_channel_add : ""));
	                
	                GeneralInfo.getInstance().setVIPseconds(tmpResult.optLong("secondsLeft"), true);
	                
	                // When checkOurs() is true, an extra popup shows the raw remaining seconds.
	                if (GeneralInfo.getInstance().checkOurs())
	                {
	                	UI.showPopup(String.valueOf(tmpResult.optLong("secondsLeft")));
	                }
	                
	                UI.createSystemAlert(UI.getLangString(R.string.buy_success), UI.getLangString(R.string.OK));
	                
	                BuyPremiumManager.hidePayments();
	            }
	            else
	            {
	                showError();
	            }
	        }
	        else
	        {
	            showError();
	        }
    	}
    }

    @Override
    public void showError()
    {
    	if (!mIsDead)
    	{
	        UI.stopProgressDialog(GooglePurchaseHelper.class);
	
	        UI.createSystemAlert(UI.getLangString(R.string.buy_error));
	        
	        if (mErrorListener != null)
	        {
	            mErrorListener.onError();
	        }
    	}
    }
	
    /**
     * Set once by stopAndDestruct and never cleared. Every callback and public method checks it,
     * so late billing or network replies are ignored.
     */
    private boolean mIsDead	= false;
    
	/**
	 * Runs only once, because of the mIsDead guard. It drops the listeners, disposes the billing
	 * helper, unsubscribes from the activity-result event and dismisses any progress dialog.
	 */
	@Override
	public void stopAndDestruct()
	{
		if (!mIsDead)
		{
			mIsDead = true;
			
			Out._l(TAG_MONEY + " :: BuyPremiumUI :: stopAndDestruct()");
			
			mConsumeFinishedListener 	= null;
			mProductName 				= null;
			mReceivedInventoryListener	= null;
			mPurchaseFinishedListener	= null;
			mProductID					= -1;
			mProductName				= "";
			
			if (mHelper != null)
			{
				Out._l(TAG_MONEY + " :: BuyPremiumUI :: stopAndDestruct() :: call mHelper dispose()");
				mHelper.dispose();
				mHelper	= null;
			}
			
			if (mOnActivityResult != null)
			{
				GlobalEventDispatcher.getInstance().removeEvent("ON_SM_ACTIVITY_RESULT", mOnActivityResult);
				mOnActivityResult = null;
			}
			
			mErrorListener = null;
			UI.stopProgressDialog(GooglePurchaseHelper.class);
		}
	}
}
