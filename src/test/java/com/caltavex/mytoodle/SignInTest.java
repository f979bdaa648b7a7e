/*
 * Runs MainActivity's sign-in page against a TaskService started on SyncAdapterTest.PORT. Each
 * test feeds it one redirect from the authorize page. The code is either issued by the service or
 * a made-up one. It is handed to the WebView's client as a page navigation would hand it, and the
 * test then checks the accounts in AccountManager, the toast and whether the activity moved on to
 * the task list. The service is stopped after every test, so the next start finds the port free.
 */
package com.caltavex.mytoodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.caltavex.mytoodle.syncadapter.SyncAdapterTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.taskservice.TaskService;

/** J2: the sign-in screen against the task-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	TaskService service;
	MainActivity activity;
	WebView web;

	@Before
	public void start() {
		service = TaskService.start(SyncAdapterTest.PORT);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		web = activity.findViewById(R.id.webview);
	}

	@After
	public void stop() {
		service.stop();
	}

	/** Follows the authorize page's redirect with a code, and waits for the exchange to end. */
	void redirectWith(String code) throws InterruptedException {
		String page = shadowOf(web).getLastLoadedUrl();
		// The page loaded at startup must be the service's authorize URL asking for a code. The
		// redirect repeats that page's state parameter unchanged.
		assertTrue(page, page.startsWith(service.baseUrl() + "/3/account/authorize.php?") && page.contains("response_type=code"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, service.baseUrl() + "/3/account/authorize.php?code="
				+ code + "&state=" + Uri.parse(page).getQueryParameter("state"));
		// Waits up to 200 × 25 ms (5 seconds), idling the main looper, until the activity finishes
		// (the success path) or a toast appears (the failure path). If neither happens, the
		// assertions after it fail.
		for (int i = 0; i < 200 && !activity.isFinishing() && ShadowToast.shownToastCount() == 0; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void signInCreatesTheAccount() throws Exception {
		redirectWith(service.issueCode());
		AccountManager am = AccountManager.get(activity);
		Account[] accounts = am.getAccountsByType("com.caltavex.mytoodle");
		assertEquals(1, accounts.length);
		assertEquals("user@localhost", accounts[0].name);
		// A stored password and a cached auth token are both required for the account to count as
		// signed in.
		assertTrue(am.getPassword(accounts[0]) != null && am.peekAuthToken(accounts[0], "com.caltavex.mytoodle") != null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(TaskListActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refusedCodeShowsAnErrorAndMakesNoAccount() throws Exception {
		// An arbitrary string the service never issued.
		redirectWith("not-a-code");
		assertEquals(activity.getString(R.string.sign_in_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(0, AccountManager.get(activity).getAccountsByType("com.caltavex.mytoodle").length);
		// On failure the activity stays open on the sign-in page.
		assertTrue(!activity.isFinishing());
	}
}
