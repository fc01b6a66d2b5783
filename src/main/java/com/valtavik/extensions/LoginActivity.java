/*
 * Runs a sign-in screen and a profile-registration screen inside one activity by swapping two
 * inflated views in and out of a single container. Button clicks go through onClick, which checks
 * the input and starts a WebQueryTask. The reply comes back through onRequestTaskFinished, which
 * decides what it means from whichever view is showing at that moment. The login and create
 * buttons are disabled while a request is running and are enabled again by the reply handlers. Red
 * highlights on invalid fields are cleared by text watchers, which put back a background drawable
 * saved at startup.
 */
package com.valtavik.extensions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valtavik.extensions.core.AsyncTaskListener;
import com.valtavik.extensions.core.GameStringIDs.Request;
import com.valtavik.extensions.core.GameUtils;
import com.valtavik.extensions.core.WebQueryTask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends Activity implements AsyncTaskListener, OnClickListener {

	/**
	 * Holds exactly one of m_loginView or m_createProfileView as child 0; several methods test
	 * which one is showing to decide what to do.
	 */
	private LinearLayout m_mainLayout;
	private View m_loginView;
	private View m_createProfileView;

	// login
	private EditText m_uNameInput;
	private EditText m_pWordInput;
	private Button m_loginBtn;
	private ImageButton m_createProfileBtn;
	private ImageButton m_forgotPasswordBtn;
	private CheckBox m_keepMeLoggedInCheckbox;
	private ProgressDialog m_progressDialog;
	private WebQueryTask m_task;

	// create profile
	private EditText m_registerUserInput;
	private EditText m_registerPassWordInput;
	private EditText m_registerConfirmPasswordInput;
	private EditText m_registerEmailInput;
	private ImageButton m_createBtn;
	private ImageButton m_cancelBtn;
	/**
	 * The registration fields' original background drawable. It is kept because
	 * highlightErrorInput replaces the background with a flat color.
	 */
	private Drawable m_defaultBg;
	

	/**
	 * Matches any single character outside ASCII letters and digits. It is used to reject user IDs
	 * and passwords.
	 */
	private Pattern m_pattern;

	/**
	 * Username taken when the login is sent; it is saved as the user id only if the server accepts
	 * the login.
	 */
	private String m_userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		
		m_mainLayout = (LinearLayout)findViewById(R.id.activity_login_mainLoginScreen);
		initLogin();
		initCreateProfile();
		// Watchers are attached before m_defaultBg is read; they only use it when text changes,
		// which cannot happen during onCreate.
		setTextWatcher();
		
		m_mainLayout.addView(m_loginView);
		// The checkbox is hidden, but its checked state is still read and stored when a login
		// succeeds.
		m_keepMeLoggedInCheckbox.setVisibility(View.INVISIBLE);
		m_progressDialog = new ProgressDialog(this);
		
		m_defaultBg =  m_registerEmailInput.getBackground();
		m_pattern = Pattern.compile("[^a-zA-Z0-9]");
	}

	private void initLogin() {
		m_loginView = getLayoutInflater().inflate(R.layout.layout_login, null);
		
		m_uNameInput = (EditText) m_loginView.findViewById(R.id.layout_login_usernameInput);
		m_pWordInput = (EditText) m_loginView.findViewById(R.id.layout_login_passwordInput);
		m_loginBtn = (Button) m_loginView.findViewById(R.id.layout_login_loginBtn);
		m_createProfileBtn = (ImageButton) m_loginView.findViewById(R.id.layout_login_createProfile);
		m_forgotPasswordBtn = (ImageButton) m_loginView.findViewById(R.id.layout_login_forgotPassword);
		m_keepMeLoggedInCheckbox = (CheckBox)m_loginView.findViewById(R.id.layout_login_rememberMe);

		m_loginBtn.setOnClickListener(this);
		m_createProfileBtn.setOnClickListener(this);
		m_forgotPasswordBtn.setOnClickListener(this);
		
		// Restores the saved preference, so the hidden checkbox keeps whatever value was stored
		// last time.
		m_keepMeLoggedInCheckbox.setChecked(GameUtils.getInstance().getKeepMeLoggedIn(this));
	}

	private void initCreateProfile() {
		m_createProfileView = getLayoutInflater().inflate(R.layout.layout_create_profile, null);
		
		m_registerUserInput = (EditText) m_createProfileView.findViewById(R.id.layout_createprofile_usernameInput);
		m_registerPassWordInput = (EditText) m_createProfileView.findViewById(R.id.layout_createprofile_passwordInput);
		m_registerConfirmPasswordInput = (EditText) m_createProfileView.findViewById(R.id.layout_createprofile_confirmPasswordInput);
		m_registerEmailInput = (EditText) m_createProfileView.findViewById(R.id.layout_createprofile_emailAddInput);
		m_createBtn = (ImageButton) m_createProfileView.findViewById(R.id.layout_createprofile_createBtn);
		m_cancelBtn = (ImageButton) m_createProfileView.findViewById(R.id.layout_createprofile_cancelBtn);

		m_createBtn.setOnClickListener(this);
		m_cancelBtn.setOnClickListener(this);
	}

	private void validateLoginInput() {

		// The username is read before validation, so m_userId changes even when the attempt is
		// rejected.
		m_userId = m_uNameInput.getText().toString();
		if (m_uNameInput.length() > 3 ) {
			// Accepts 6 to 19 characters, since 20 fails the strict less-than test.
			if (m_pWordInput.length() > 5 && m_pWordInput.length() < 20 ) {
				m_progressDialog.setTitle("Logging in");
				m_progressDialog.show();
				m_task = new WebQueryTask(Request.TYPE_LOGIN_USER, this);
				m_task.execute(new String[] { m_userId,
						m_pWordInput.getText().toString() });
				
				// Stays disabled until handleLoginResponse runs, which blocks a second login
				// request in the meantime.
				m_loginBtn.setEnabled(false);

			} else {
				Toast.makeText(this, "Password must be 6 or more characters and maximum of 20 characters!", Toast.LENGTH_LONG).show();
			}

		} else {

			Toast.makeText(this, "userId must be greater than 3 characters and at most 20.", Toast.LENGTH_LONG).show();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Fills in the username only while the login view is showing. An empty stored value leaves
		// the field as it is.
		if (m_mainLayout.getChildAt(0).equals(m_loginView)) {
			//if there a previouslogged in userID. put it.
			if (GameUtils.getInstance().getLastLoggedIn(this).length() > 0){
				m_uNameInput.setText(GameUtils.getInstance().getLastLoggedIn(this));
			}
		}


		
	}

	@Override
	public void onBackPressed() {
		// Back from registration returns to login without clearing the registration fields; back
		// from login closes the activity.
		if (m_mainLayout.getChildAt(0).equals(m_createProfileView)) {
			// return to login.
			m_mainLayout.removeView(m_createProfileView);
			m_mainLayout.addView(m_loginView);
		} else {
			finish();
		}

	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity, so each listener registered in initLogin and
		// initCreateProfile lands in exactly one branch.
		if (v.equals(m_loginBtn)) {
			validateLoginInput();
		} else if (v.equals(m_createProfileBtn)) {
			m_mainLayout.removeView(m_loginView);
			m_mainLayout.addView(m_createProfileView);
		} else if (v.equals(m_forgotPasswordBtn)) {
			Intent i = new Intent(this, ForgotPasswordActivity.class);
			startActivity(i);
		} else if (v.equals(m_cancelBtn)) {
			
			//clear fields
			clearTextFields();

			m_mainLayout.removeView(m_createProfileView);
			m_mainLayout.addView(m_loginView);
			
			// Re-enabled here because a request still in flight would otherwise leave the create
			// button disabled.
			m_createBtn.setEnabled(true);
		} else if (v.equals(m_createBtn)) {
			
			boolean isValid = validateCreateProfileInput();
			
			if (isValid) {
				// Disabled while the request is sent. Only a server reply or the cancel button
				// enables it again.
				m_createBtn.setEnabled(false);

				// if valid send data to server
				m_progressDialog.setTitle("Creating profile...");
				m_progressDialog.show();
				
				m_task = new WebQueryTask(Request.TYPE_REGISTER_USER, this);
				m_task.execute(new String[] { m_registerUserInput.getText().toString(),
						m_registerPassWordInput.getText().toString(),
						m_registerEmailInput.getText().toString() });// email
																
				
				
			}

		}
	}

	private void clearTextFields() {
		// Only the username background is reset directly; the other fields rely on their text
		// watchers firing when their text is set.
		setDefaultBg(m_registerUserInput);
		
		m_registerUserInput.setText("");
		m_registerPassWordInput.setText("");
		m_registerConfirmPasswordInput.setText("");		
		m_registerEmailInput.setText("");
	}

	// returns validityCheck
	private boolean validateCreateProfileInput() {
		// Every check runs, even after one fails, so all invalid fields are highlighted together
		// rather than only the first.
		boolean inputCheck = true;

		String useridString = m_registerUserInput.getText().toString();
		// UserID
		if (m_registerUserInput.length() < 4 ||
				m_registerUserInput.length() > 20 || isStringNotAlphaNumeric(useridString)) {

			// A toast appears only for non-alphanumeric IDs. A too-short ID such as "abc" is
			// highlighted with no message, while "ab_cd" also shows the toast.
			if (isStringNotAlphaNumeric(useridString)) {
				Toast.makeText(this, "User ID must be more than 4 characters and must be alphanumeric",Toast.LENGTH_LONG).show();
			}

			inputCheck = false;

			highlightErrorInput(m_registerUserInput);
		} 

		//Password
		if (m_registerPassWordInput.length() < 6 ||
				m_registerPassWordInput.length() > 20 ||
				isStringNotAlphaNumeric(m_registerPassWordInput
						.getText().toString())) {

			Toast.makeText(this, "Password must have at least 6 characters and must be alphanumeric.", Toast.LENGTH_SHORT).show();
			inputCheck = false;

			highlightErrorInput(m_registerPassWordInput);
		}

		//Confirm password
		if (m_registerConfirmPasswordInput.getText().toString().compareTo(m_registerPassWordInput.getText().toString()) != 0) {
			Toast.makeText(this, "Confirm password does not match Password.", Toast.LENGTH_SHORT).show();
			inputCheck = false;

			highlightErrorInput(m_registerConfirmPasswordInput);
		}

		

		//Email
		if (m_registerEmailInput.length() < 4 ||
				m_registerEmailInput.length() > 20 ||
				!GameUtils.getInstance().isValidEmailAddress(m_registerEmailInput
						.getText().toString())) {
			// As with the user ID, a valid address longer than 20 characters is highlighted with
			// no toast.
			if (!GameUtils.getInstance()
					.isValidEmailAddress(m_registerEmailInput.getText().toString())) {
				Toast.makeText(this, "Not a valid email address!",
						Toast.LENGTH_SHORT).show();
			}
			inputCheck = false;

			highlightErrorInput(m_registerEmailInput);
			
		}

		return inputCheck;
	}
	private boolean isStringNotAlphaNumeric(String p_string) {

		Matcher m = m_pattern.matcher(p_string);
		// find() succeeds on the first disallowed character anywhere. For example, "abc1" gives
		// false and "ab c" gives true; an empty string gives false, so length checks must catch
		// it.
		boolean hasSpecialChar = m.find();

		return hasSpecialChar;
	}
	
	/**
	 * highlight View
	 * @param p_targetView
	 */
	private void highlightErrorInput(EditText p_targetView) {
		// Setting a color replaces the existing background drawable, which is why setDefaultBg
		// restores it from m_defaultBg.
		p_targetView.setBackgroundColor(Color
				.parseColor("#ffaaaa"));
	}
	
	/**
	 * Remove highlight from View
	 * @param p_input
	 */
	@SuppressLint("NewApi")
	private void setDefaultBg(EditText p_input) {
		// setBackground exists from API 16; older versions use the deprecated
		// setBackgroundDrawable to apply the same drawable.
		if (Build.VERSION.SDK_INT >= 16) {
			p_input.setBackground(m_defaultBg);
		} else if (Build.VERSION.SDK_INT < 16) {
			p_input.setBackgroundDrawable(m_defaultBg);
		}
	}
	/**
	 * Add text watchers that remove the highlight when the input changes
	 */
	private void setTextWatcher() {
		addTextWatcher(m_registerUserInput);
		addTextWatcher(m_registerPassWordInput);
		addTextWatcher(m_registerConfirmPasswordInput);
		addTextWatcher(m_registerEmailInput);

	}
	/**
	 * Add textwatcher to the TextView
	 * @param p_targetView View that the watcher will be added
	 */
	private void addTextWatcher(final EditText p_targetView) {
		p_targetView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
 
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Any edit to the field removes its error highlight, even if the new text is still
				// invalid.
				setDefaultBg(p_targetView);
			}
		});
	}

	@Override
	public void onRequestTaskFinished(Request p_requestType, String p_data) {
		
		// The reply is routed by which view is showing when it arrives, not by p_requestType. A
		// reply that comes after the user switches views goes to the other handler.
		String response = p_data.trim();
		
		//login, check current current mainLayout
		if (m_mainLayout.getChildAt(0).equals(m_loginView)) {
			handleLoginResponse(response);
		} else if (m_mainLayout.getChildAt(0).equals(m_createProfileView)) {
			handleCreateProfileResponse(response);
		}
		
	}

	private void handleLoginResponse(String p_response) {
		m_progressDialog.dismiss();
		// Only the exact reply "1" counts as success; anything else is treated as a failed login.
		if (p_response.equals("1")) {
			Toast.makeText(this, "Login Success!", Toast.LENGTH_LONG).show();
			// go back to games
			GameUtils.getInstance().saveUserid(this, m_userId);

			GameUtils.getInstance().setKeepMeLoggedIn(this, m_keepMeLoggedInCheckbox.isChecked());

			m_uNameInput.setText("");
			m_pWordInput.setText("");
			
			Bundle data;
			
			// With no extras the activity just closes. With extras, it closes only when
			// last_window names GameCenterActivity, and it opens that activity first; other extras
			// leave the login screen open.
			if (getIntent().getExtras() != null) {
				data = getIntent().getExtras();
				if (data != null && data.containsKey("last_window") && data.getString("last_window").equals(GameCenterActivity.class.getSimpleName())) {
					Intent i = new Intent(this, GameCenterActivity.class);
					startActivity(i);
					finish();
				}
			} else {
				finish();
			}
			
		} else { // login failed;
			// The network is checked only after a failure, to tell a lost connection apart from
			// rejected credentials.
			if (!isNetworkAvailable()) {
				Toast.makeText(this, "No Internet Connection.",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, "Login Failed!", Toast.LENGTH_LONG).show();
			}
		}
		
		// Runs on every path, including after finish(), so the button is never left disabled.
		m_loginBtn.setEnabled(true);

	}

	private void handleCreateProfileResponse(String p_response) {
		m_progressDialog.dismiss();
		// Connectivity is checked before the reply, so when offline the response code is never
		// inspected.
		if (!isNetworkAvailable()) {
			Toast.makeText(this, "No Internet Connection.", Toast.LENGTH_LONG).show();
		} else {
			// Reply codes: "2" created, "0" user ID taken, "1" email taken. Any other value shows
			// no message.
			if (p_response.equals("2")) { // success
				Toast.makeText(this, "Profile created successfully!", Toast.LENGTH_LONG).show();
				clearTextFields();
				
			} else if (p_response.equals("0")) { // 0 - UserID already taken
				Toast.makeText(this, "User ID already taken!", Toast.LENGTH_LONG).show();
				highlightErrorInput(m_registerUserInput);
				
			} else if (p_response.equals("1")) { // 1 - email already registered
				Toast.makeText(this, "Email Address already registered!", Toast.LENGTH_LONG).show();
				highlightErrorInput(m_registerEmailInput);
			} 
		}
		
		// Re-enabled after every reply so the user can retry after a conflict or an offline
		// failure.
		m_createBtn.setEnabled(true);
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// A null result means there is no active network at all; a network that exists but is not
		// connected also returns false.
		return networkInfo != null && networkInfo.isConnected();
	}

}
