/*
 * Guides a player through password recovery on one screen that swaps between three inflated view
 * groups inside m_mainLayout. Sending a user ID starts a recover request; a "1" reply sets the
 * persisted recovery flag and shows the email notice, whose confirm button opens the
 * change-password form. Submitting that form, once it passes the local checks, starts a change
 * request; a "1" reply clears the flag and closes the activity. onResume reads the flag, so a user
 * who left after requesting a code comes back straight to the form.
 */
package com.valtavik.extensions;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavik.extensions.core.AsyncTaskListener;
import com.valtavik.extensions.core.GameStringIDs;
import com.valtavik.extensions.core.GameUtils;
import com.valtavik.extensions.core.WebQueryTask;

public class ForgotPasswordActivity extends Activity implements View.OnClickListener, AsyncTaskListener {
	private LinearLayout m_mainLayout;
	private View m_enterUserIdInputGroup;
	private View m_changepasswordGroup;
	private View m_emailNotificationGroup;
	private TextView m_emailuseridHUDMessage;
	private ImageButton m_sendUserInputBtn;
	private EditText m_userInput;
	
	private EditText m_userIdInput;
	private EditText m_passwordInput;
	private EditText m_confirmPasswordInput;
	private EditText m_passCodeInput;
	private ImageButton m_sendNewPasswordBtn;
	private ImageButton m_cancelNewPasswordBtn;
	
	private TextView m_emailConfirmationMessage;
	private ImageButton m_confirmBtn;

	/**
	 * Created once in onCreate and shown for each request; the change, recover and offline result
	 * paths all dismiss it.
	 */
	private ProgressDialog m_progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forgotpassword);

		m_mainLayout = (LinearLayout) this.findViewById(R.id.activity_forgotpassword_mainlayout);

		// The groups are inflated here, before onResume calls showScreen, which needs them
		// non-null.
		initEmailMessageGroup();
		initInputGroup();
		initChangePasswordGroup();
		
		m_progressDialog  = new ProgressDialog(this);
		m_progressDialog.setMessage("Please wait");
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		//show prompt if to activate email prompt again
		if(GameUtils.getInstance().getPromptRecoveryScreen(this)){
			showScreen(m_changepasswordGroup,null);
		}else{
			showScreen(m_enterUserIdInputGroup,null);
		}
	}
	
	
	private void showScreen(View view,String p_extraMessage) {
		// The layout holds at most one group: the child at index 0 is removed before the new one
		// is added, and showing the same group again removes it and re-adds it.
		if (m_mainLayout.getChildCount() > 0) {
			m_mainLayout.removeViewAt(0);
		}
		m_mainLayout.addView(view);
		// edit message
		if (view.equals(m_emailNotificationGroup)) {
			// The extra text applies only to the email group and only when non-null; otherwise the
			// text set in initEmailMessageGroup stays.
			if (p_extraMessage != null) {
				m_emailConfirmationMessage.setText("Please check your email inbox :"+p_extraMessage );
			}
		}
	}

	// init group
	private void initEmailMessageGroup() {
		// Inflated with no parent so that showScreen can attach it to m_mainLayout later.
		m_emailNotificationGroup = (View) getLayoutInflater().inflate(R.layout.popup_email_confirmation, null);
		m_emailConfirmationMessage = (TextView) m_emailNotificationGroup.findViewById(R.id.popup_email_confirmation_emailMsg);
		m_confirmBtn = (ImageButton) m_emailNotificationGroup.findViewById(R.id.popup_email_confirmation_confirmBtn);
		m_emailConfirmationMessage.setText("Please check your email inbox");
		m_confirmBtn.setOnClickListener(this);
	}

	private void initInputGroup() {
		m_enterUserIdInputGroup = (View) getLayoutInflater().inflate(R.layout.popup_password_enteruserid, null);
		m_emailuseridHUDMessage = (TextView) m_enterUserIdInputGroup.findViewById(R.id.popup_forgotpassword_hudMSG);
		m_sendUserInputBtn = (ImageButton) m_enterUserIdInputGroup.findViewById(R.id.popup_forgotpassword_sendBtn);
		m_userInput = (EditText) m_enterUserIdInputGroup.findViewById(R.id.popup_forgotpassword_enteruserIdInput);
		m_sendUserInputBtn.setOnClickListener(this);
		m_userInput.setHint("User ID");
		m_emailuseridHUDMessage.setText("Please enter userid");
	}

	private void initChangePasswordGroup(){
		m_changepasswordGroup = (View) getLayoutInflater().inflate(R.layout.popup_changepassword_forms, null);
		m_userIdInput = (EditText) m_changepasswordGroup.findViewById(R.id.popup_changepassword_useridInput);
		m_passwordInput = (EditText) m_changepasswordGroup.findViewById(R.id.popup_changepassword_passwordInput);
		m_confirmPasswordInput = (EditText) m_changepasswordGroup.findViewById(R.id.popup_changepassword_confirmpasswordInput);
		m_passCodeInput = (EditText) m_changepasswordGroup.findViewById(R.id.popup_changepassword_passcodeInput);
		
		m_sendNewPasswordBtn = (ImageButton)m_changepasswordGroup.findViewById(R.id.popup_changepassword_sendBtn);
		m_sendNewPasswordBtn.setOnClickListener(this);
		m_cancelNewPasswordBtn = (ImageButton)m_changepasswordGroup.findViewById(R.id.popup_changepassword_cancelBtn);
		m_cancelNewPasswordBtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		if (view.equals(m_confirmBtn)) {
			showScreen(m_changepasswordGroup,null);
		} else if (view.equals(m_sendUserInputBtn)) {
			// Sends the raw user ID text with no local checks; the reply arrives in
			// onRequestTaskFinished.
			WebQueryTask task = new WebQueryTask(GameStringIDs.Request.TYPE_RECOVER_PASSWORD, this);
			task.execute(m_userInput.getText().toString());
			m_progressDialog.show();
		}else if(view.equals(m_sendNewPasswordBtn)){
			if(validChangePasswordInput()){
				WebQueryTask task = new WebQueryTask(GameStringIDs.Request.TYPE_CHANGE_PASSWORD, this);
				task.execute(m_userIdInput.getText().toString(),m_passwordInput.getText().toString(),m_passCodeInput.getText().toString());
				m_progressDialog.show();
			}else{
				// When the input is invalid, only this toast appears and no request is sent.
				Toast.makeText(this, "Insufficient Data", Toast.LENGTH_LONG).show();
			}
		}else if(view.equals(m_cancelNewPasswordBtn)){
			// Clearing the flag makes the next visit start at the user ID screen.
			GameUtils.getInstance().setPromptRecoveryScreen(this, false);
			finish();
		}
	}
	
	private boolean validChangePasswordInput(){
		// All four checks must hold: user ID at least 4 characters, password at least 6,
		// confirmation equal to the password, and a pass code of exactly 8. Example: ID abcd,
		// password secret1 entered twice and code 12345678 pass; a 7-character code fails.
		if(m_userIdInput.getText().length() >= 4
				&& m_passwordInput.getText().length() >= 6
				&& m_confirmPasswordInput.getText().toString().compareTo(m_passwordInput.getText().toString()) == 0
				&& m_passCodeInput.getText().toString().length() == 8){
			return true;
		}
		return false;
	}


	
	
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	
	@Override
	public void onRequestTaskFinished(GameStringIDs.Request p_requestType, String p_data) {
		// Connectivity is checked when the result arrives, not before sending; when offline, the
		// reply is not read and this toast is shown instead.
		if (!isNetworkAvailable()) {
			m_progressDialog.dismiss();
			Toast.makeText(this,"No Internet Connection." , Toast.LENGTH_LONG).show();
		} else {
			// Trimmed so that a reply of "1" followed by a newline still counts as success.
			String response = p_data.trim();
			switch (p_requestType) {
			case TYPE_CHANGE_PASSWORD:
				m_progressDialog.dismiss();
				if (response.compareTo("1") == 0) {
					Toast.makeText(this, "Successfully changed password!", Toast.LENGTH_LONG).show();
					m_userIdInput.setText("");
					m_confirmPasswordInput.setText("");
					m_passwordInput.setText("");
					m_passCodeInput.setText("");
					GameUtils.getInstance().setPromptRecoveryScreen(this, false);
					finish();
				} else {
					// On failure the fields keep their text so the user can correct them.
					Toast.makeText(this, "Cannot change password! Check your username and code........", Toast.LENGTH_LONG).show();
				}
				break;
			case TYPE_RECOVER_PASSWORD:
				m_progressDialog.dismiss();
				// Any reply other than "1" leaves the user ID screen in place with no message.
				if (response.compareTo("1") == 0) {
					//show prompt to update password
					GameUtils.getInstance().setPromptRecoveryScreen(this, true);
					showScreen(m_emailNotificationGroup,null);
				}
				break;
			default:
				break;
			}
		}

	}
}
