/*
 * Runs one in-app purchase for the sku and orderid passed in the launching intent. onCreate sets
 * up IabHelper, and the inventory listener either consumes an owned SKU from skuList or launches
 * the purchase flow. The consume listener saves the receipt in MainActivity's local order
 * database, reports it to the game script and posts it to the pay server. SendOrderTask sends that
 * POST off the main thread: an HTTP 200 body goes to mHandler, which deletes that order row, while
 * a non-200 or missing reply resends every stored order. The static isPurchaseFinish flag, reset
 * in onCreate, decides whether Back is swallowed and whether the consume path closes the activity.
 */
package com.dorvito.armedheroes.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.AdX.tag.AdXConnect;
import com.dorvito.armedheroes.google.iap.IabHelper;
import com.dorvito.armedheroes.google.iap.IabResult;
import com.dorvito.armedheroes.google.iap.Inventory;
import com.dorvito.armedheroes.google.iap.Purchase;
import com.dorvito.armedheroes.google.ukus.R;
import com.dorvito.armedwarriors.Bridge;
import com.dorvito.armedwarriors.DemoRenderer;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class BillingActivity extends Activity {
	
	/**
	 * Log tag used only by the key handlers.
	 */
	static final String TAGGoogle = "eglsgameGoogle";
	/**
	 * Overwritten in each onCreate; the consume listener uses it as the context for restarting
	 * MainActivity.
	 */
	public static BillingActivity billmain;
	private String sku;
	private String orderid;
	private String serverCode;
	
	private static final String secretKey= "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	
    private static boolean supportGooglePlay = true;
    private static Activity ctx;
    /**
     * Static and appended to in every onCreate with no clearing, so it grows by four entries per
     * launch; the inventory loop still works because it stops at the first owned SKU.
     */
    public static List<String> skuList = new ArrayList<String>();
    private static ProgressDialog mProgress = null;
    public static String RES_PATH_NAME = "herogamegac";
    /**
     * Becomes true on each end point of a purchase: query failure, null purchase, failed purchase,
     * non-zero purchase state, or a server reply that deleted the stored order. While it is false,
     * Back is intercepted.
     */
    private static boolean isPurchaseFinish = false;
    
  //接受信息接口
  	private static Handler mHandler = new Handler() {
  		
  		@Override
  		public void handleMessage(Message msg) {
  			System.out.println("msg.what=" + msg.what);
  			
  			// what 1 is the only message sent, posted by SendOrderTask after an HTTP 200. obj
  			// holds the response body, which is used as the order id to delete.
  			switch (msg.what) {
  			case 1:
  				String orderidString = (String) msg.obj;
  				try {
  					// the server response is the order id to remove from the local store
  					if (MainActivity.db != null ) {
  						System.out.println("MainActivity.db != null");	
  						// isPurchaseFinish is set only when the delete returns normally; if the
  						// database is null or delete throws, the flag keeps its value.
  						MainActivity.googleDBmgr.delete(MainActivity.db, orderidString);
  						isPurchaseFinish = true;
  					}
  				} catch (Exception e) {
  				}
  				break;
  			}
  		}
  	};
  	
  	
  	/**
  	 * Created in onCreate, disposed and set to null in onDestroy; onActivityResult and all the
  	 * listeners depend on it.
  	 */
  	IabHelper mHelper;
	
	/**
	 * Shows a message with one OK button; any exception while building or showing the dialog is
	 * swallowed.
	 */
	protected void alert(String message) {
    	try{
	        AlertDialog.Builder bld = new AlertDialog.Builder(this);
	        bld.setMessage(message);
	        bld.setNeutralButton("OK", null);
	        bld.create().show();
    	} catch (Exception e) {
    		
    	}
    }
	protected void complain(String message) {
        alert("Error: " + message);
    }
	/**
	 * Runs once setup succeeds. It checks skuList in order, and the first SKU the inventory still
	 * owns is consumed instead of starting a new purchase, so an earlier unconsumed purchase is
	 * delivered first. If none is owned, the purchase flow is launched for sku.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {

            if (result.isFailure()) {
                // Failure shows an error and marks the flow finished but leaves the activity open
                // for the user to leave with Back.
                complain("Failed to query inventory: " + result);
                isPurchaseFinish = true;
                return;
            }
            
            for(int i = 0; i < skuList.size(); i++ ) {
            	if (inventory.hasPurchase(skuList.get(i))) {
                  Log.d("BillingActivity", "We have gas. Consuming it.");
                  mHelper.consumeAsync(inventory.getPurchase(skuList.get(i)), mConsumeFinishedListener);
                  return;
              }
            }
            
            // orderid goes in as the extra-data argument; the consume listener reads it back
            // through getDeveloperPayload and stores it as the order field.
            mHelper.launchPurchaseFlow(BillingActivity.this, sku, RC_REQUEST, 
                    mPurchaseFinishedListener, orderid);
        }
    };
    
    /**
     * Handles both the inventory path and the new-purchase path. A null purchase or a non-zero
     * state ends the flow; state 0 (purchased) saves, reports and sends the receipt.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	  if(purchase == null) {
        		  isPurchaseFinish = true;
        		  return;
        	  }
        	  if (purchase.getPurchaseState() == 0) {
        		  AdXConnect.getAdXConnectEventInstance(getApplicationContext(), "Sale", purchase.getSku(), "US");
	        		  	// The receipt is written locally before the POST, so if sending fails the
	        		  	// row stays in the database for doUnFinishOrder to resend. It is removed
	        		  	// only when the server answers 200 with its order id.
	        		  	final googleiapOrderListEntity orderlist = new googleiapOrderListEntity();
	        		  	orderlist.setsign(purchase.getSignature());
	        		  	orderlist.setorder(purchase.getDeveloperPayload());
	        		  	orderlist.setorigin(purchase.getOriginalJson());
	        		  	orderlist.setiaptime(System.currentTimeMillis()+"");
	        		  	try{
	        		  		if (MainActivity.db != null) {	
	        		  			MainActivity.googleDBmgr.add(MainActivity.db, orderlist);      			
	        		  		}
	        		  	} catch (Exception e) {
	        		  			
	        		  	}
	        		  	MainActivity.sendPurchaseDataToAppsFlyer(sku);
	        		  	
    		  			// FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing
    		  			// MainActivity instance in its task, which brings the game back to the
    		  			// front.
    		  			Intent intent = new Intent(BillingActivity.billmain, MainActivity.class);
    		  			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		  			BillingActivity.billmain.startActivity(intent);
    		   	        sendOrderToServer(orderlist);
        		   	
        		  //data ,signature
                  DemoRenderer.nativeRunScript("game_charge_checkResult", "success "+purchase.getSignature()+" " +purchase.getDeveloperPayload()+" "+purchase.getOriginalJson());

                  // isPurchaseFinish is normally set by mHandler only after the asynchronous
                  // server reply arrives, so whether the activity closes here depends on that
                  // timing.
                  if (BillingActivity.isPurchaseFinish) {
                	  //consume finish,finish
                	  BillingActivity.this.finish();
                  }
        	  } else {
        		  // Keeps the same four space-separated fields as the success message, with zeros
        		  // in place of the signature, payload and JSON.
        		  DemoRenderer.nativeRunScript("game_charge_checkResult", "fail 0 0 0");        																												
        		  isPurchaseFinish = true;
        	  }
         
        }
    };
    
    public static void sendOrderToServer(googleiapOrderListEntity order) {
	    String sdpath = getPackagePath(MainActivity.RES_PATH_NAME) + "game.prop";
		HashMap<String, String> prop = new HashMap<String, String>();
		 Bridge.loadProperties(sdpath, prop);
		sdpath = getPackagePath(MainActivity.RES_PATH_NAME) + "user.prop";
		HashMap<String, String> uprop = new HashMap<String, String>();
		Bridge.loadProperties(sdpath, uprop);
        String mac = uprop.get("MacAddr");
		
        String passportURL= "http://"+prop.get("passporturl");
        String game = prop.get("game");
        String codever = prop.get("codeUSVer");
        String chanid = prop.get("chanId");
        
		passportURL +="/paycenter/google/notify4egls";
		String m_szAndroidID = Settings.Secure.getString(
				MainActivity.main.getContentResolver(), Settings.Secure.ANDROID_ID);
        if ((passportURL != null) && (passportURL.length() > 0)) {
    		//发送到服务器
            HttpPost httpRequest = new HttpPost(passportURL);
            
            List <NameValuePair> params = new ArrayList<NameValuePair>();
            String data = order.getorigin();
            
            System.out.println("order.getorigin()"+order.getorigin());
            // swap single quotes for double quotes
            data = data.replace('\'', '"');
            // The signature gets the same quote replacement as the data.
            String sig = order.getsign();
            sig = sig.replace('\'', '"');
            
            System.out.println("this is my need data ,data = "+data+"this is my need sig,sig="+sig);
            
            // The five form fields are data, signature, mac, codeVersion and deviceid; mac comes
            // from user.prop and deviceid is the ANDROID_ID setting.
            params.add(new BasicNameValuePair("data", data));
            params.add(new BasicNameValuePair("signature", sig));
            params.add(new BasicNameValuePair("mac", mac));
            params.add(new BasicNameValuePair("codeVersion", codever));
            params.add(new BasicNameValuePair("deviceid",m_szAndroidID));
            
            try
            {
                //设置请求参数项
                httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                // If encoding fails, the request is still sent, but with no form body.
                e.printStackTrace();
            }
            System.out.println("params="+params.toString());
            SendOrderTask task = new SendOrderTask();
            if(task != null) {
            	System.out.println("httpRequest -> "+httpRequest.toString());
            	task.execute(httpRequest);
            }
        }
    }
	
	/**
	 * Every key is logged. Back is consumed while the purchase is unfinished and shows a tip
	 * dialog whose button closes the activity; all other keys fall through to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		
		Log.i(TAGGoogle, "onKeyDown: keyCode -- " + keyCode);
		
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_HOME:
				Log.i(TAGGoogle, "KeyEvent.KEYCODE_HOME");
				break;
			case KeyEvent.KEYCODE_MENU:
				Log.i(TAGGoogle, "KeyEvent.KEYCODE_MENU");
				break;					
			case KeyEvent.KEYCODE_APP_SWITCH:
				Log.i(TAGGoogle, "KeyEvent.KEYCODE_APP_SWITCH");
				break;				
			case KeyEvent.KEYCODE_BACK:
				Log.i(TAGGoogle, "KeyEvent.KEYCODE_BACK");
				if(!isPurchaseFinish){
					String backTipsStr = getResources().getString(R.string.backTipsStr);
					showMessageAndTips(backTipsStr);
				}				
				break;
		}
		
		// Returning true consumes the event, so the default Back action of finishing the activity
		// does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK && !isPurchaseFinish) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Follows the same rules as onKeyDown for the key-up half of each press.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		Log.i(TAGGoogle, "onKeyUp: keyCode -- " + keyCode);
		
		switch (keyCode)
        {
			case KeyEvent.KEYCODE_HOME:
				Log.i(TAGGoogle, "KeyEvent.KEYCODE_HOME");
				break;
			case KeyEvent.KEYCODE_MENU:
				Log.i(TAGGoogle, "KeyEvent.KEYCODE_MENU");
				break;	
			case KeyEvent.KEYCODE_APP_SWITCH:
				Log.i(TAGGoogle, "KeyEvent.KEYCODE_APP_SWITCH");	
				break;
			case KeyEvent.KEYCODE_BACK:
				Log.i(TAGGoogle, "KeyEvent.KEYCODE_BACK");
				if(!isPurchaseFinish){
					String backTipsStr = getResources().getString(R.string.backTipsStr);
					showMessageAndTips(backTipsStr);
				}				
				break;
        }
		if (keyCode == KeyEvent.KEYCODE_BACK && !isPurchaseFinish) {			
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Title, message and button text come from string resources. The button finishes the activity
	 * whatever the state of isPurchaseFinish, which is how the user leaves an unfinished purchase.
	 */
	public void showMessageAndTips(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String tip = getResources().getString(R.string.newtip);
		String sure = getResources().getString(R.string.newsure);
		builder.setMessage(message);
		builder.setTitle(tip);
		builder.setPositiveButton(sure, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				BillingActivity.this.finish();					
			}
		});		
		builder.create().show();
	}
	
	/**
	 * Dismisses and clears the shared progress dialog if one is set; exceptions are only printed.
	 */
	static void closeProgress()
    {
    	try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    /**
     * Returns a directory path ending in a separator, or an empty string when external storage is
     * not mounted or an exception occurs; in that case callers such as sendOrderToServer pass bare
     * names like "game.prop". With path "herogamegac", an existing
     * <external>/eglsgame/herogamegac/ is used; otherwise the fallback is
     * <external>/Android/data/<package>/files/.
     */
    public static String getPackagePath(String path)
	{
		String defaultPath = "";
        String packagename=MainActivity.main.getPackageName();
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				File SDFile = Environment.getExternalStorageDirectory();		
				File myFile = new File(SDFile.getAbsolutePath() + File.separator + "eglsgame" + File.separator + path);
				if(myFile.exists()) {
					createPath(myFile);
					System.out.println(myFile.getAbsolutePath());
					defaultPath = myFile.getAbsolutePath() + File.separator;
				}else {
					File myDataFile = new File(SDFile.getAbsolutePath() + File.separator +"Android" + File.separator + "data"+ File.separator+packagename+ File.separator + File.separator + "files");
					// createPath makes only the missing parent directories, not the files
					// directory itself.
					createPath(myDataFile);
					System.out.println(myDataFile.getAbsolutePath());
					defaultPath = myDataFile.getAbsolutePath() + File.separator;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        return defaultPath;
	}
	/**
	 * Recurses up to the highest missing ancestor, then calls mkdir on each parent from the top
	 * down, ignoring mkdir results. The given file is never created, and a null file returns at
	 * once.
	 */
	public static void createPath(File file) throws IOException {
		if(file == null) return;
		if(file.getParentFile() != null && (!file.getParentFile().exists() || !file.getParentFile().isDirectory())) {
			createPath(file.getParentFile());
			file.getParentFile().mkdir();
		}
	
	}
    
    void saveData(String sku,String order) {
    }


    @Override
	public void onDestroy() {
        super.onDestroy();
        if (mHelper != null) 
        	mHelper.dispose();
        mHelper = null;
    }

    /**
     * Request code passed to launchPurchaseFlow. onActivityResult sends every result to mHelper
     * first and calls super only when the helper does not claim it.
     */
    final static int RC_REQUEST = 10001;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {        
        	super.onActivityResult(requestCode, resultCode, data);
         }
    }

    // resend every order still kept in the local store
    private static void doUnFinishOrder() {
    	// Reads every row of queryOrderList and calls sendOrderToServer for each one, so each row
    	// starts its own SendOrderTask. A query that throws is ignored and sends nothing.
    	if (MainActivity.googleDBmgr != null) {
    		Cursor cursor = null;
    		try {
    			if (MainActivity.googleDBmgr == null || MainActivity.db == null) {
    				return;
    			}
    			cursor = MainActivity.googleDBmgr.queryOrderList(MainActivity.db);
    		} catch (Exception e) {
    		}
    		if (cursor != null) {
    			// On an empty cursor, moveToFirst fails and isAfterLast is true, so the loop body
    			// never runs.
    			cursor.moveToFirst();
    			while (!cursor.isAfterLast()) {
    				String order_order = cursor.getString(cursor.getColumnIndex("iap_order"));
    				String order_sign = cursor.getString(cursor.getColumnIndex("iap_sign"));
    				String order_time = cursor.getString(cursor.getColumnIndex("iap_time"));
    				String order_origin = cursor.getString(cursor.getColumnIndex("iap_orgin"));
    				googleiapOrderListEntity orderlist = new googleiapOrderListEntity();
    				orderlist.setorder(order_order);
    				orderlist.setiaptime(order_time);
    				orderlist.setType("google");
    				orderlist.setorigin(order_origin);
    				orderlist.setsign(order_sign);
    				sendOrderToServer(orderlist);
    				cursor.moveToNext();
    			}
    		}
    	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Requires the extras that BillingService.egGooglePlay puts in ("sku" and "orderid");
    	// getExtras() is null when the intent carries none.
    	Bundle b = getIntent().getExtras();
    	sku = b.getString("sku");
    	orderid = b.getString("orderid");
    	skuList.add("com_zhijian_ah_99d");
    	skuList.add("com_zhijian_ah_999d");
    	skuList.add("com_zhijian_ah_4999d");
    	skuList.add("com_zhijian_ah_9999d");
    	billmain = this;
    	isPurchaseFinish = false;
    	// Setup runs asynchronously. On failure the activity shows a toast and finishes; on
    	// success the inventory query starts the chain described in mGotInventoryListener.
    	mHelper = new IabHelper(this, secretKey);
    	mHelper.enableDebugLogging(false);
    	mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
    		public void onIabSetupFinished(IabResult result) {
    			if (!result.isSuccess()) {
    				Toast.makeText(BillingActivity.this.getApplicationContext(),
    						"Problem setting up in-app billing: " + result,
    						Toast.LENGTH_SHORT).show();
    				BillingActivity.this.finish();
    				return;
    			}
    			mHelper.queryInventoryAsync(mGotInventoryListener);
    		}
    	});
    }

    /**
     * On failure it shows a toast, marks the flow finished and closes the activity. On success it
     * consumes the purchase only when its SKU equals the requested sku; otherwise nothing more
     * happens and isPurchaseFinish stays false.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        	 if (result.isFailure()) {
        		 Toast.makeText(BillingActivity.this.getApplicationContext(), 
        		                   "Error purchasing: " + result,     
        		                   Toast.LENGTH_SHORT).show();
                   isPurchaseFinish = true;
                   BillingActivity.this.finish();
                 return;
             }
                    	
             if (purchase.getSku().equals(sku)) {
            	 mHelper.consumeAsync(purchase, mConsumeFinishedListener);          
             }
        }
     };
    
     /**
      * Executes the POST on a background thread and always returns null. Client and IO exceptions
      * return early without a resend; a null or non-200 response calls doUnFinishOrder from this
      * background thread.
      */
     static class SendOrderTask extends AsyncTask<HttpPost, Void, HttpPost> {

    	    protected HttpPost doInBackground(HttpPost... uri) {
    	    	HttpResponse httpResponse = null;
    	    	try {
					httpResponse = new DefaultHttpClient().execute(uri[0]);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					return null;
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
    	    	
    	    	if(httpResponse != null) {
    	    		if(httpResponse.getStatusLine().getStatusCode() != 200) {
	    				doUnFinishOrder();
	    			}
	            }else {
	            	doUnFinishOrder();
	            }
    	    	
    	    	// On a 200 reply the body is taken as the server's order id and passed to
    	    	// mHandler, so the row deletion happens in the handler rather than on this worker
    	    	// thread.
    	    	if (httpResponse.getStatusLine().getStatusCode() == 200) {
    	    		String orderdele = null;
    	    		try {
    	    			// server returns the order id
    					orderdele = EntityUtils.toString(httpResponse.getEntity());					
    				} catch (ParseException e) {
    					e.printStackTrace();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}	
    				Message message = new Message();
    				message.what = 1;
    				message.obj = orderdele;
    				
    				mHandler.sendMessage(message);
    				
    	    	}
    	    	
    	        return null;
    	    }
    	}
    
}
