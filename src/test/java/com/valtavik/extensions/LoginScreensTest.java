/*
 * Drives LoginActivity and ForgotPasswordActivity under Robolectric against the game-center server
 * that StandIns starts on loopback. Each test types into the screen's EditText fields with type,
 * clicks a button, and reads the answering toast with toastAfter, which keeps the main looper
 * running because the server's replies arrive later. The setup before each test empties the server
 * and the toast history, so accounts and toasts from one test never reach another.
 */
package com.valtavik.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valtavik.extensions.core.GameUtils;
import com.valtavik.extensions.core.TDriveGameCenterExt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.play.NativeSide;
import org.libsdl.play.StandIns;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The game-center login and password-recovery screens, against the stand-in v3 server. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {
	@Before
	public void start() throws Exception {
		// start only creates the servers on its first call and leaves them running after that, so
		// the reset below is what clears accounts from earlier tests.
		StandIns.start();
		StandIns.gameCenter.reset();
		ShadowToast.reset();
	}

	/**
	 * The id must name an EditText in the current layout: another view type throws
	 * ClassCastException, and an id that is not shown leaves findViewById null, so setText throws
	 * NullPointerException.
	 */
	private static void type(Activity p_screen, int p_id, String p_text) {
		((EditText) p_screen.findViewById(p_id)).setText(p_text);
	}

	private static String toastAfter(Runnable p_action) {
		// Clearing first keeps a toast from an earlier step from ending the wait at once.
		ShadowToast.reset();
		p_action.run();
		// NativeSide.idleUntil gives up after 15 seconds; if no toast has come by then, this
		// returns null and the caller's assertEquals fails.
		NativeSide.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void loginSucceedsOrFailsOnTheServersWord() {
		// The account must exist before the login screen can accept it; it is made through the
		// library call directly, not through the screen.
		assertEquals("2", TDriveGameCenterExt.getInstance().createProfile("holmes", "baker221", "holmes@example.com"));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.layout_login_usernameInput, "holmes");
		type(login, R.id.layout_login_passwordInput, "short");
		assertEquals("Password must be 6 or more characters and maximum of 20 characters!", toastAfter(() -> login.findViewById(R.id.layout_login_loginBtn).performClick()));
		type(login, R.id.layout_login_passwordInput, "wrong-pass");
		assertEquals("Login Failed!", toastAfter(() -> login.findViewById(R.id.layout_login_loginBtn).performClick()));
		type(login, R.id.layout_login_passwordInput, "baker221");
		assertEquals("Login Success!", toastAfter(() -> login.findViewById(R.id.layout_login_loginBtn).performClick()));
		// A successful login leaves the user id saved where GameUtils reads it, and closes the
		// screen.
		assertEquals("holmes", GameUtils.getInstance().getLoggedInUserid(login));
		assertTrue(login.isFinishing());
	}

	@Test
	public void createProfileChecksItsFieldsThenTheServer() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		LinearLayout main = login.findViewById(R.id.activity_login_mainLoginScreen);
		// Pressing the link swaps the create-profile form into the main layout as its first child,
		// which the next check proves.
		login.findViewById(R.id.layout_login_createProfile).performClick();
		assertEquals(R.id.layout_createprofile_createBtn, main.getChildAt(0).findViewById(R.id.layout_createprofile_createBtn).getId());
		type(login, R.id.layout_createprofile_usernameInput, "watson");
		type(login, R.id.layout_createprofile_passwordInput, "doctor42");
		type(login, R.id.layout_createprofile_confirmPasswordInput, "doctor42");
		type(login, R.id.layout_createprofile_emailAddInput, "not-an-email");
		assertEquals("Not a valid email address!", toastAfter(() -> login.findViewById(R.id.layout_createprofile_createBtn).performClick()));
		type(login, R.id.layout_createprofile_emailAddInput, "watson@example.com");
		assertEquals("Profile created successfully!", toastAfter(() -> login.findViewById(R.id.layout_createprofile_createBtn).performClick()));
		// Every field is set again, so this attempt differs from the accepted one only by its
		// email and the repeated user name is the one clash.
		type(login, R.id.layout_createprofile_usernameInput, "watson");
		type(login, R.id.layout_createprofile_passwordInput, "doctor42");
		type(login, R.id.layout_createprofile_confirmPasswordInput, "doctor42");
		type(login, R.id.layout_createprofile_emailAddInput, "other@example.com");
		assertEquals("User ID already taken!", toastAfter(() -> login.findViewById(R.id.layout_createprofile_createBtn).performClick()));
		type(login, R.id.layout_createprofile_emailAddInput, "not-an-email");
		// No toast is awaited for this click; the back press that follows must still return to the
		// login layout.
		login.findViewById(R.id.layout_createprofile_createBtn).performClick();
		login.onBackPressed();
		assertTrue(main.getChildAt(0).findViewById(R.id.layout_login_loginBtn) != null);
		assertTrue(login.findViewById(R.id.layout_login_createProfile).isEnabled());
	}

	@Test
	public void forgottenPasswordIsChangedWithTheMailedCode() {
		TDriveGameCenterExt.getInstance().createProfile("hudson", "teapot12", "hudson@example.com");
		ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
		LinearLayout main = forgot.findViewById(R.id.activity_forgotpassword_mainlayout);
		type(forgot, R.id.popup_forgotpassword_enteruserIdInput, "hudson");
		forgot.findViewById(R.id.popup_forgotpassword_sendBtn).performClick();
		// Sending the user id answers asynchronously, so the looper runs until the
		// email-confirmation popup is the layout's first child.
		NativeSide.idleUntil(() -> main.getChildAt(0).findViewById(R.id.popup_email_confirmation_confirmBtn) != null);
		forgot.findViewById(R.id.popup_email_confirmation_confirmBtn).performClick();

		type(forgot, R.id.popup_changepassword_useridInput, "hudson");
		type(forgot, R.id.popup_changepassword_passwordInput, "newtea99");
		type(forgot, R.id.popup_changepassword_confirmpasswordInput, "newtea99");
		// Picks whichever of the two eight-digit codes is not the one the server mailed, so this
		// attempt always carries a wrong code.
		type(forgot, R.id.popup_changepassword_passcodeInput, "00000000".equals(StandIns.gameCenter.mailedCode("hudson")) ? "11111111" : "00000000");
		assertEquals("Cannot change password! Check your username and code........", toastAfter(() -> forgot.findViewById(R.id.popup_changepassword_sendBtn).performClick()));
		type(forgot, R.id.popup_changepassword_passcodeInput, StandIns.gameCenter.mailedCode("hudson"));
		assertEquals("Successfully changed password!", toastAfter(() -> forgot.findViewById(R.id.popup_changepassword_sendBtn).performClick()));
		assertTrue(forgot.isFinishing());
		// The direct login call gives "1" for the new password, which shows the change reached the
		// server.
		assertEquals("1", TDriveGameCenterExt.getInstance().login("hudson", "newtea99"));
	}

	@Test
	public void loginScreenOpensPasswordRecovery() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.layout_login_forgotPassword).performClick();
		// Robolectric records the intent instead of starting the activity, so the next started
		// activity is read from the shadow.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ForgotPasswordActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(View.INVISIBLE, login.findViewById(R.id.layout_login_rememberMe).getVisibility());
	}
}
