/*
 * Runs Google Play in-app purchases by starting a full-screen GPlayActivity that binds the Play
 * billing service, then sending it commands as Handler messages. Results come back only through
 * the static GPlayActivity._state, which getStatus polls. A command sent before the activity
 * publishes `instance` is requeued on m_tempHandler every DELAY ms while the shared state is
 * WAITING. A purchase runs in this order: buy makes a transaction id, doPurchase launches the Play
 * buy flow with it as developer payload, onActivityResult checks the payload, and ConsumeTask
 * consumes the purchase, sets SUCCEEDED or FAILED and closes the activity.
 */
package com.pelnera.gaia.provider;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.vending.billing.IInAppBillingService;
import com.pelnera.gaia.internals.IBillingProvider;
import com.pelnera.gaia.internals.WrapperUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class GooglePlayProvider extends SimpleBillingProvider implements Handler.Callback{
	/**
	 * Retry interval in milliseconds for messages that reach m_tempHandler before the activity is
	 * ready.
	 */
	private static final long DELAY = 3000;
	
	private String m_gameItemId = null;
	private String m_packageName = null;
	
	private Handler m_tempHandler = null;
	
	@Override
	public void init(Activity p_activity, String p_gameItemId) {		
		super.init(p_activity, p_gameItemId);
		
		m_gameItemId = p_gameItemId;		
		m_packageName = p_activity.getPackageName();
		try{
			// The inherited m_state is set here, but getStatus reports GPlayActivity._state
			// instead.
			m_state = STATE_WAITING;
			
			// Clearing the static fields makes mSendMessage queue commands until the new
			// activity's onCreate publishes itself.
			GPlayActivity._state = STATE_WAITING;
			GPlayActivity.instance = null;
			WrapperUtils.logD("*moji GooglePlayProvider init", "creating billing activity");
			/*
			 * Create Google Play Billing Utility activity
			 * */
			Intent gplayBillingIntent = new Intent(p_activity, GPlayActivity.class);
			// startActivity is asynchronous, so the activity does not exist yet when init returns;
			// buy calls made right away go through the retry queue.
			p_activity.startActivity(gplayBillingIntent);
		}
		catch(Exception exc){
			WrapperUtils.logW("*moji GooglePlayProvider init", "Could not start Google Play Billing!", exc);
		}
		
		// A Handler created without a Looper argument uses the calling thread's Looper, so init
		// must run on a thread that has one, such as the UI thread.
		m_tempHandler = new Handler(this);
	}
	
	@Override
	public void interruptPurchase() {
		WrapperUtils.logD("*moji GooglePlayProvider interruptPurchase", "Purchase interrupted");		
		m_state = STATE_CANCELLED;		
		// The interrupt reaches handleMessage's default branch. That branch finishes an existing
		// activity and sets _state to FAILED, so getStatus reports FAILED rather than this
		// CANCELLED value.
		m_tempHandler.sendMessage( Message.obtain(m_tempHandler, GPlayActivity.MSG_INTERRUPT) );
	}

	@Override
	public int getStatus() {
		// When the state is terminal, MSG_FINISH is sent so the activity closes once the caller
		// has seen the result. Its handler resets _state to WAITING, so a later poll reports
		// WAITING again.
		int state = GPlayActivity._state;
		switch(state){
			case STATE_CANCELLED:
			case STATE_SUCCEEDED:
			case STATE_FAILED:{
				mSendMessage(GPlayActivity.MSG_FINISH, null);
				break;
			}
			default: break;
		}
		WrapperUtils.logD("*moji GooglePlayProvider getStatus", "state: "+state);
		return state;
	}

	@Override
	public String getMessage() {
		return "";
	}

	@Override
	public String buy(String p_gaiaData) {
		WrapperUtils.logD("*moji GooglePlayProvider buy", "issue buy command");
		
		// The first pipe-separated field is the store item id. For "coins100|abc", cid is
		// "coins100".
		String[] gaiaData = p_gaiaData.split("\\|");
		String cid;
		if (gaiaData[0].endsWith("|")) {
			cid = gaiaData[0].substring(0, gaiaData[0].length() - 1);
		} else {
			cid = gaiaData[0];
		}
		
		m_state = STATE_WAITING;
		WrapperUtils.logD("*moji GooglePlayProvider buy", "receved gaiaData: "+p_gaiaData);
		
		// transaction id is sent to the activity as purchase payload
		StringBuilder sb = new StringBuilder(m_packageName);
		sb.append("-").append(m_gameItemId);
		sb.append("-").append(SystemClock.elapsedRealtime());
		// For example, "com.example.game-42-123456" is hashed. The elapsed-time part makes ids
		// from repeated buys of the same item differ.
		String transactionId = WrapperUtils.md5(sb.toString());
		
		// The activity splits this on "|" into ITEM_ID and PAYLOAD, so the transaction id becomes
		// the developer payload checked in onActivityResult.
		String message = cid+"|"+transactionId;
		
		mSendMessage(GPlayActivity.MSG_BUY_ITEM, message);
		
		return transactionId;
	}

	@Override
	public String getSignature() {
		return "googleplay";
	}

	/**
	 * Handles delayed start and finish message during activity is not yet created
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// A queued MSG_BUY_ITEM goes back through mSendMessage, which requeues it again if the
		// activity is still missing and the state is WAITING. Interrupt and finish messages are
		// handled by the default branch.
		switch(msg.what){
			case GPlayActivity.MSG_BUY_ITEM:{
				mSendMessage(msg.what, msg.obj);
				break;
			}
			default:{				
				// Dropping any queued buy keeps a purchase from starting after it was interrupted
				// or finished.
				m_tempHandler.removeMessages(GPlayActivity.MSG_BUY_ITEM);
				
				/*
				* Retry sending on message MSG_INTERRUPT and MSG_FINISH if activity still not yet created
				* */
				if(GPlayActivity.instance==null){
					WrapperUtils.logD("*moji GooglePlayProvider handleMessage", "Activity not yet ready, queueing...");
					// The retry keeps the message code but drops its payload, since these messages
					// carry none.
					m_tempHandler.sendMessageDelayed(Message.obtain(m_tempHandler, msg.what, null), DELAY);
				}else{
					GPlayActivity.instance.finish();
					// Marking FAILED makes the next getStatus poll treat the flow as ended and
					// send MSG_FINISH.
					GPlayActivity._state = STATE_FAILED;
				}
				break;
			}
		}
		return false;
	}
	
	/**
	 * Delivers a command to the activity's handler. With no activity yet, or when the send throws,
	 * the command is retried after DELAY only while _state is WAITING; otherwise it is dropped.
	 */
	private void mSendMessage(int p_what, Object p_message){
		if(GPlayActivity.instance==null){
			if(GPlayActivity._state==STATE_WAITING){
				WrapperUtils.logD("*moji GooglePlayProvider mSendMessage", "Activity not yet ready, queueing...");
				m_tempHandler.sendMessageDelayed(Message.obtain(m_tempHandler, p_what, p_message), DELAY);
			}
		}else{
			try{
				// The message runs later on the activity's thread through
				// GPlayActivity.handleMessage.
				GPlayActivity._handler.sendMessage( Message.obtain(GPlayActivity._handler, p_what, p_message) );
				if(p_message==null){
					WrapperUtils.logD("*moji GooglePlayProvider mSendMessage", "FINISH Message sent to activity");
				}
				else{
					WrapperUtils.logD("*moji GooglePlayProvider mSendMessage", "Message sent to activity! "+p_message.toString());
				}
			}catch(Exception exc){
				if(GPlayActivity._state==STATE_WAITING){
					WrapperUtils.logW("*moji GooglePlayProvider mSendMessage", "Activity not yet ready, queueing...", exc);
					m_tempHandler.sendMessageDelayed(Message.obtain(m_tempHandler, p_what, p_message), DELAY);
				}
			}
		}
	}
	
	/**
	 * Shows only a spinner and blocks back and touch input while it owns the billing service
	 * connection and runs one purchase.
	 */
	public static class GPlayActivity extends Activity implements Handler.Callback {		
		/**
		 * Message codes shared by the provider and the activity's handler.
		 */
		public static final int MSG_BUY_ITEM = 151;
		public static final int MSG_INTERRUPT = 152;
		public static final int MSG_FINISH = 153;
		
		public static GPlayActivity instance = null;
		/**
		 * Shared purchase state, written by the activity and ConsumeTask and read by the
		 * provider's getStatus.
		 */
		public static int _state = IBillingProvider.STATE_WAITING;
		public static Handler _handler = null;
		
		/**
		 * Stays null until onServiceConnected. A buy handled before then throws inside
		 * doPurchase's try and marks the purchase FAILED.
		 */
		IInAppBillingService m_service;
		private LinearLayout m_layout;
		private ProgressBar m_progress;
		
		/**
		 * Payload sent with the current buy, kept to compare against the payload Play returns.
		 */
		private String m_payload;
		private String m_token;
		
		private ServiceConnection m_serviceConn = new ServiceConnection(){
			@Override
			public void onServiceDisconnected(ComponentName name) {
				m_service = null;
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				m_service = IInAppBillingService.Stub.asInterface(service);			
			}
		};
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);	
			
			// `instance` is cleared first and published only at the end of onCreate, so the
			// provider keeps queueing until setup is done.
			_state = IBillingProvider.STATE_WAITING;
			instance = null;
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
	        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	        serviceIntent.setPackage("com.android.vending");
	        // Binding is asynchronous; m_service is assigned later in onServiceConnected.
	        bindService(serviceIntent, m_serviceConn, BIND_AUTO_CREATE);
	        
	        m_progress = new ProgressBar(this);
	        m_progress.setClickable(false);
	        m_layout = new LinearLayout(this);
	        m_layout.addView(m_progress);
	        m_layout.setClickable(false);
	        setContentView(m_layout);
	        
	        // The handler is created before `instance` is published, so a provider that sees
	        // `instance` also finds a handler.
	        _handler = new Handler(this);
	        
	        instance = this;
	        
	        WrapperUtils.logD("*moji GPlayActivity onCreate", "Activity Created!");
		}
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
			try{
				WrapperUtils.logD("*moji GPlayActivity onDestroy", "Called onDestroy!");
				unbindService(m_serviceConn);				
				// After this, a send from mSendMessage throws. The message is then requeued only
				// while _state is WAITING. `instance` is not cleared here.
				_handler = null;
			}catch(Exception exc){
				WrapperUtils.logW("*moji GPlayActivity onDestroy", "Could not unbind service", exc);
			}
		}
		
		@Override
		public void onBackPressed() {
		}
		
		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			// Consuming every touch keeps the spinner screen from being dismissed during the
			// purchase.
			return true;
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if(keyCode == KeyEvent.KEYCODE_BACK){
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
	
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			WrapperUtils.logD("*moji GPlayActivity onActivityResult", "received response!");		
			// 10001 is the request code passed to startIntentSenderForResult in doPurchase.
			if(requestCode == 10001){
				int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				
				WrapperUtils.logD("*moji GPlayActivity onActivityResult", "responseCode: "+String.valueOf(responseCode));	
				WrapperUtils.logD("*moji GPlayActivity onActivityResult", "dataSignature: "+dataSignature);
				try{
					// Any result other than RESULT_OK, such as a cancelled purchase, lands in the
					// catch below and sets FAILED.
					if(resultCode!=Activity.RESULT_OK){
						throw new Exception("ResultCode|"+String.valueOf(resultCode));
					}
					
					JSONObject jo = new JSONObject(purchaseData);					
					String payload = jo.getString("developerPayload");
					
					// The returned developerPayload must equal the transaction id sent with this
					// buy; otherwise the purchase is treated as failed.
					if(payload.compareTo(m_payload)!=0){
						throw new Exception("Payload Mismatch!");
					}
					
					m_token = jo.getString("purchaseToken");
					
					// The state stays WAITING until ConsumeTask reports the outcome.
					_state = IBillingProvider.STATE_WAITING;
					
					WrapperUtils.logD("*moji GPlayActivity onActivityResult", "purchaseToken: "+m_token);
					WrapperUtils.logD("*moji GPlayActivity onActivityResult", "purchase succeeded!");
					// The service call is made off the UI thread. Consuming lets the same in-app
					// item be bought again.
					new ConsumeTask(this).execute(jo);
				}catch(Exception exc){
					_state = IBillingProvider.STATE_FAILED;
					WrapperUtils.logW("*moji GPlayActivity onActivityResult", "Could not complete purchase", exc);					
				}
			}
		}
		
		@Override
		public boolean handleMessage(Message msg) {	
			switch(msg.what){
				case MSG_INTERRUPT:{
					WrapperUtils.logD("*moji GPlayActivity handleMessage", "Received MSG_INTERRUPT");
					_state = IBillingProvider.STATE_CANCELLED;
					break;
				}
				case MSG_BUY_ITEM:{
					WrapperUtils.logD("*moji GPlayActivity handleMessage", "Received MSG_BUY_ITEM");
					_state = IBillingProvider.STATE_WAITING;
					Bundle buyItem = new Bundle();
					// msg.obj is "cid|transactionId", built in buy.
					String[] bData = ((String)msg.obj).split("\\|");
					m_payload = bData[1];
					buyItem.putString("ITEM_ID", bData[0]);
					buyItem.putString("PAYLOAD", bData[1]);
					doPurchase(buyItem);
					break;
				}
				case MSG_FINISH:{
					try{
						WrapperUtils.logD("*moji GPlayActivity handleMessage", "Received MSG_FINISH");				
						// Resetting to WAITING prepares the shared state for the next purchase.
						_state = IBillingProvider.STATE_WAITING;					
						finish();
					}catch(Exception exc){
						WrapperUtils.logW("*moji GPlayActivity handleMessage", "could not finish activity!", exc);
					}
					
					break;
				}
				default:{
					break;
				}
			}
			return false;
		}
		
		private void doPurchase(Bundle p_bundle){
			try{
				WrapperUtils.logD("*moji GPlayActivity doPurchase", "Starting Purchase!");
				// Uses billing API version 3 and the "inapp" item type. A RESPONSE_CODE of 0 means
				// the buy intent was created.
				Bundle buyIntentBundle = m_service.getBuyIntent(3, getPackageName(), p_bundle.getString("ITEM_ID"), "inapp", p_bundle.getString("PAYLOAD"));
				int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
				if(responseCode!=0){
					throw new Exception("ResponseCode|"+String.valueOf(responseCode));
				}
				
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				
	            // The Play purchase screen opens, and its answer arrives in onActivityResult under
	            // request code 10001.
	            startIntentSenderForResult(pendingIntent.getIntentSender(),
	                    10001, new Intent(), 0, 0, 0);
			}catch(Exception exc){
				_state = IBillingProvider.STATE_FAILED;
				WrapperUtils.logW("*moji GPlayActivity doPurchase", "Could not begin purchase", exc);
			}
		}
		
		public IInAppBillingService getService(){	return m_service; 	}
	}
	
	/**
	 * Holds the activity weakly so the background task does not keep a finished activity alive.
	 */
	private static class ConsumeTask extends AsyncTask<JSONObject, Void, Integer>{
		private WeakReference<GPlayActivity> m_actRef;
		
		public ConsumeTask(GPlayActivity p_activity){
			m_actRef = new WeakReference<GPlayActivity>(p_activity);
		}
		
		@Override
		protected Integer doInBackground(JSONObject... p_json) {
			// Starts at -1 so any exception is reported to onPostExecute as a failure.
			int response = -1;
			try{
				String purchaseToken = p_json[0].getString("purchaseToken");
				response = m_actRef.get().getService().consumePurchase(3, m_actRef.get().getPackageName(), purchaseToken);
				
				// busy-wait about one second of thread time
				long startTick = SystemClock.currentThreadTimeMillis();				
				while(SystemClock.currentThreadTimeMillis()-startTick<1000){
					
				}
			}catch(Exception exc){
				WrapperUtils.logW("*moji ConsumeTask", "Could not consume purchase!", exc);
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Only a consume response of 0 counts as success.
			if(result==0){
				GPlayActivity._state = IBillingProvider.STATE_SUCCEEDED;
			}else{
				WrapperUtils.logD("*moji ConsumeTask", "Consume result: "+result);
				GPlayActivity._state = IBillingProvider.STATE_FAILED;
			}
			// Finishing here triggers onDestroy, which unbinds the service after the state has
			// already been set.
			m_actRef.get().finish();
		}
	}
}
