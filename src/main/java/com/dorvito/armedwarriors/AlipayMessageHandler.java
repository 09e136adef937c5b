/*
 * Routes numeric message ids from native game code to platform features: payments, logins, listing
 * running processes and exit. handleMessage passes every id except 99 to the base handler, saves
 * the activity in a static field, then switches on the id. Argument strings from val are copied
 * into static fields that the posted runnables read later. Work goes either onto the UI thread
 * through MainActivity.main.runOnUiThread or onto a new thread, some of which prepare a Looper
 * first. The Alipay path calls alipay, which shows a progress dialog, and mHandler later receives
 * the result, closes that dialog and checks the result's signature.
 */
package com.dorvito.armedwarriors;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.dorvito.armedheroes.google.MainActivity;
import com.dorvito.armedheroes.google.ukus.R;
import com.dorvito.armedwarriors.alipay.BaseHelper;
import com.dorvito.armedwarriors.alipay.MobileSecurePayHelper;
import com.dorvito.armedwarriors.alipay.MobileSecurePayer;
import com.dorvito.armedwarriors.alipay.ResultChecker;

import java.util.List;

public class AlipayMessageHandler extends NativeMessageHandler {
	/**
	 * Each id below with a case in the switch is handled there; ids with no case, such as
	 * MESSAGE_FOR_REGISTER and the GLU ids, reach only the base handler.
	 */
	static final int MESSAGE_GAME_GETRUNNING_APK = 301;
	static final int MESSAGE_ALIPAY_PAY = 220;
	static final int MESSAGE_WG_EXIT = 930;
	static final int MESSAGE_XINANG_WEIBOPIC = 877;
	static final int MESSAGE_XINANG_WEIBOTEXT = 876;
	static final int MESSAGE_FACEBOOK_LOGIN = 311;
	static final int MESSAGE_FACEBOOK_LOGOUT = 312;
	static final int MESSAGE_FOR_REGISTER = 568;
	static final int MESSAGE_GLU15 = 569;
	static final int MESSAGE_GLU30 = 570;
	static final int MESSAGE_GLU60 = 571;
	static final int MESSAGE_GOOGLE_LOGIN = 582;
	static final int MESSAGE_GOOGLE_PAY = 580;
	static final int MESSAGE_GOOGLE_PAY_DB = 584;
	static final int MESSAGE_LEVEL_UP = 6001;
	static final int MESSAGE_MARKET_SHOWACHIEVEMENT = 997;
	static final int MESSAGE_MARKET_SHOWLEADER = 996;
	static final int MESSAGE_MARKET_STAR = 998;
	static final int MESSAGE_MISSION2 = 905;
	static final int MESSAGE_MO_PAY = 221;
	static final int MESSAGE_NEWKINGCITY = 906;
	static final int MESSAGE_PAYPAL_PAY = 583;
	static final int MESSAGE_QUICK_LOGIN = 907;
	static final int MESSAGE_TENCENT_WEIBO = 976;
	static final int MESSAGE_WG_CHECK = 999;

	/**
	 * Static argument slots: a case writes the values it needs here, and its runnable reads them
	 * back only when it runs, so a later message can replace a value before an earlier runnable
	 * reads it.
	 */
	public static String loginType;
	private static BaseActivity main;
	public static String proder;
	public static String prodes;
	public static int profee;
	public static String proname;
	public static String prourl;
	public static String purchaseDB;
	/**
	 * Progress dialog shown while an Alipay payment is in flight; closeProgress dismisses and
	 * clears it.
	 */
	private static ProgressDialog mProgress = null;

	@Override
	public void handleMessage(int id, String[] val, BaseActivity main) {
		// id 99 restarts the package instead of going to the base handler
		if (id == 99) {
			MainActivity.main.restartPackage();
		} else {
			super.handleMessage(id, val, main);
		}
		// Saved statically so the Alipay thread and mHandler's error dialog can reach the
		// activity.
		AlipayMessageHandler.main = main;
		switch (id) {
			case MESSAGE_ALIPAY_PAY:
				// val[1] carries the order string; no case in this switch reads val[0].
				proder = val[1];
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// The thread gets its own Looper because alipay may create a Toast on
							// failure; loop() then keeps the thread running its message queue.
							Looper.prepare();
							alipay(proder, AlipayMessageHandler.main);
							Looper.loop();
						} catch (Exception e) {
							e.printStackTrace();
						}					
					}
				}).start();
				break;
			case MESSAGE_MARKET_STAR:
				MainActivity.main.runOnUiThread(new Runnable() {						
					@Override
					public void run() {
					}
				});
				break;
			case MESSAGE_QUICK_LOGIN:
				MainActivity.main.runOnUiThread(new Runnable() {
	
					@Override
					public void run() {
						MainActivity.main.quicklogin();
					}
				});
				break;
			case MESSAGE_MO_PAY:
				// Joins val[1] onward with '@', e.g. {"m","a","b","c"} becomes "a@b@c"; with one
				// element or fewer the order is the empty string.
				int length = val.length;
				proder = "";
				for(int iLoc = 1 ; iLoc<length;iLoc++){
					proder += val[iLoc];
					if(iLoc != length -1){
						proder += "@";
					}
				}
				MainActivity.main.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						MainActivity.main.startSDKPayFlow(proder);
					}
				});
				break;
			case MESSAGE_GAME_GETRUNNING_APK:
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Looper.prepare();
							String apklist = getRunningApkName(AlipayMessageHandler.main);
							DemoRenderer.nativeRunScript("game_getRunningApkName", apklist);
							// Quitting before loop() lets the looper deliver any messages already
							// queued and then return, so the thread ends.
							Looper.myLooper().quitSafely();
							Looper.loop();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
				break;
			case MESSAGE_XINANG_WEIBOTEXT:
				// Same '@' join as the MO pay case, stored in proder only.
				int length_weibo = val.length;
				proder = "";
				for(int iLoc = 1 ; iLoc<length_weibo;iLoc++){
					proder += val[iLoc];
					if(iLoc != length_weibo -1){
						proder += "@";
					}
				}
				break;
			case MESSAGE_XINANG_WEIBOPIC:
				prodes = val[1];
				MainActivity.main.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
					}
				});
				break;
			case MESSAGE_GOOGLE_LOGIN:
				MainActivity.main.runOnUiThread(new Runnable() {	
					@Override
					public void run() {
						MainActivity.GooglePlayLogin();
					}
				});
				break;
			case MESSAGE_GOOGLE_PAY:
				// val[1] is the description and val[2] the order id; googleIap receives them as
				// (proder, prodes).
				proder = val[2];
				prodes = val[1];
				MainActivity.main.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MainActivity.googleIap(proder, prodes);
					}
				});
			break;	
			case MESSAGE_GOOGLE_PAY_DB:
				purchaseDB = val[1];
				MainActivity.main.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						MainActivity.purchaseDB(purchaseDB);
					}
				});
			break;	
			case MESSAGE_PAYPAL_PAY:
				// Messages with fewer than four strings are ignored.
				if(val.length>=4)
				{
					prodes = val[1];
					proname = val[2];
					prourl = val[3];
					MainActivity.main.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MainActivity.main.paypal(prodes, proname, prourl);
					}
					});
				}
			break;	
			case MESSAGE_FACEBOOK_LOGIN:
				loginType = val[1];
				// Facebook login and logout run on a plain new thread with no Looper.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							MainActivity.main.loginFB(loginType);
						} catch (Exception e) {
							e.printStackTrace();
						}					
					}
				}).start();
				break;
			case MESSAGE_FACEBOOK_LOGOUT:
				loginType = val[1];
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							MainActivity.main.logoutFB(loginType);
						} catch (Exception e) {
							e.printStackTrace();
						}					
					}
				}).start();
				break;
			case MESSAGE_NEWKINGCITY:
				MainActivity.main.runOnUiThread(new Runnable() {					
					@Override
					public void run() {
					}
				});
			break;
			case MESSAGE_MISSION2:
				MainActivity.main.runOnUiThread(new Runnable() {					
					@Override
					public void run() {
					}
				});
				break;
			case MESSAGE_TENCENT_WEIBO:
				prodes = val[1];
				MainActivity.main.runOnUiThread(new Runnable() {	
					@Override
					public void run() {
					}
				});
				break;
			case MESSAGE_WG_CHECK:
				proder = "";	
				proder += val[1];	
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Looper.prepare();
							MainActivity.main.checkwg(proder);
							Looper.myLooper().quitSafely();
							Looper.loop();
						} catch (Exception e) {
							e.printStackTrace();
						}					
					}
				}).start();
				break;
			case MESSAGE_WG_EXIT:
				// Marks the renderer as finished before the activity is closed.
				main.mGLView.mRenderer.isFinish = true;
				main.finish();
				break;
			case MESSAGE_LEVEL_UP:
				prodes = val[1];
				MainActivity.main.runOnUiThread(new Runnable() {	
					@Override
					public void run() {
					}
				});
				break;
			case MESSAGE_MARKET_SHOWACHIEVEMENT:
				MainActivity.main.runOnUiThread(new Runnable() {						
					@Override
					public void run() {
					}
				});
				break;
			case MESSAGE_MARKET_SHOWLEADER:
				MainActivity.main.runOnUiThread(new Runnable() {						
					@Override
					public void run() {
					}
				});
				
				
				break;
			default:
				break;
		}
	}
	
	/**
	 * Starts an Alipay payment only if the secure pay component is detected, and does nothing
	 * otherwise. When pay returns true, any earlier progress dialog is closed and a new one is
	 * shown until mHandler gets the result. Any exception shows the remote_call_failed toast.
	 */
	public static void alipay(String proder,BaseActivity main){
		try {

			MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(main);
			boolean isMobile_spExist = mspHelper.detectMobile_sp();
			if(isMobile_spExist){
				MobileSecurePayer msp = new MobileSecurePayer();
 				// 1 is the message id handed to the payer; mHandler acts only on what == 1.
 				boolean bRet = msp.pay(proder, mHandler, 
 						1, main);
 				if(bRet){
 					closeProgress();
 					mProgress = BaseHelper.showProgress(main, null, "正在支付", false, true);
 				}
			}

		} catch (Exception ex) {
			Toast.makeText(main, R.string.remote_call_failed, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * first loads this class.
	 */
	private static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
			String strRet = (String) msg.obj;
				switch (msg.what) {
				case 1:
					closeProgress();
					try {
						String tradeStatus = "resultStatus=";
						// Offset just after the marker: for "resultStatus=X;memo=" start lands on
						// X; if the marker is missing, indexOf gives -1 and start becomes 12,
						// since the marker is 13 characters long.
						int imemoStart = strRet.indexOf(tradeStatus);
						imemoStart += tradeStatus.length();
						int imemoEnd = strRet.indexOf(";memo=");
						strRet.substring(imemoStart,imemoEnd);
						// The whole result string, not the extracted part, goes to ResultChecker.
						ResultChecker resultChecker = new ResultChecker(strRet);
						resultChecker.checkSign();
					} catch (Exception e) {
						e.printStackTrace();
						// Any parse or signature-check exception shows the raw result string in a
						// dialog.
						BaseHelper.showDialog(main, "提示", strRet,
								R.drawable.infoicon);
					}

					break;
				}
		      super.handleMessage(msg);
		   }catch (Exception e) {
				e.printStackTrace();
			} 
		}
	};
	
	
	/**
	 * Clearing the field makes repeated calls do nothing; an exception from dismiss is only
	 * printed.
	 */
	static void closeProgress() {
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
	 * Joins the names of running app processes with '|', e.g. processes a, b and c give "a|b|c";
	 * an empty list gives the empty string. Its result is passed to the native script
	 * game_getRunningApkName.
	 */
	static String getRunningApkName(BaseActivity main)
	{
		String result = "";
		int num =0;
		ActivityManager mActivityManager = (ActivityManager)main.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appList = mActivityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : appList) {
        	if (num==0) {
        		result = runningAppProcessInfo.processName;
			}else {
				result += "|"+runningAppProcessInfo.processName;
			}
			num++;
		}
		return result;
	}

}
