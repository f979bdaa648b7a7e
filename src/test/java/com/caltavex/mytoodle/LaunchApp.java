/*
 * Launches the app end to end in Robolectric. launch fills the TaskService with folders and tasks,
 * starts the launcher intent, then starts each activity the app asks for through start, which
 * pauses the previous top one. When MainActivity comes up, signIn follows the authorize page's
 * Allow link into its WebView client and waits for the activity to finish. Afterwards the
 * requested syncs run, and print records each screen's view tree and a PNG, numbered by the shared
 * screens counter.
 */
package com.caltavex.mytoodle;

import static com.caltavex.mytoodle.syncadapter.SyncAdapterTest.json;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.caltavex.mytoodle.onboarding.OnboardingActivity;
import com.caltavex.mytoodle.syncadapter.SyncAdapterTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.taskservice.TaskService;

/**
 * Starts the app as Android does, without a device: the launcher activity from the manifest in
 * Robolectric, with the task-service stand-in on 127.0.0.1:18765 holding a few tasks. With no
 * account the app leads to the sign-in screen; this plays the user there (opens the authorize
 * page, follows its redirect back into the sign-in WebView), then runs the sync Android would run
 * for the sync the app requests, and prints each screen's view tree and writes a PNG of it to
 * target/launch/. Not part of the normal test run:
 *   mvn -B test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = SyncStatusShadow.class)
public class LaunchApp {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Counts printed screens; it numbers both the console output and the PNG file names.
	 */
	private int screens;
	/**
	 * The activity currently in front; start pauses it and, if it is finishing, destroys it before
	 * building the next.
	 */
	private ActivityController<? extends Activity> top;

	@Test
	public void launch() throws Exception {
		System.setProperty("robolectric.useRealSpinnerSelection", "true"); // as Android's spinner selects
		TaskService service = TaskService.start(SyncAdapterTest.PORT);
		// Everything after starting the server runs in this try, so the server is stopped even
		// when an assertion fails.
		try {
			long today = DataFixture.day(0);
			service.add("folders", json("{name:'Home',ord:1}"));
			long work = service.add("folders", json("{name:'Work',ord:2}")).get("id").getAsLong();
			// Due dates are today and today plus one day in epoch seconds, so one task is due
			// today and one tomorrow.
			service.add("tasks", json("{title:'Pay the electricity bill',priority:3,star:1,duedate:" + today + "}"));
			service.add("tasks", json("{title:'Book the dentist',priority:2,duedate:" + (today + 86400) + "}"));
			service.add("tasks", json("{title:'Send the quarterly report',folder:" + work + ",priority:1,tag:'office'}"));
			service.add("tasks", json("{title:'Water the plants',priority:0}"));

			// The launch intent is resolved from the manifest, as a launcher would resolve it.
			start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			Intent next;
			// Follows the chain of started activities until none is pending, since each started
			// activity may start another.
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				String name = next.getComponent().getClassName();
				// OnboardingActivity is only reported, never started here, so the sign-in screen
				// stays on top.
				if (name.equals(OnboardingActivity.class.getName()))
					System.out.println("Also started (under the sign-in screen): " + name);
				else if (start(next) instanceof MainActivity)
					signIn((MainActivity) top.get(), service);
			}
			// If the last activity started has finished by itself, the launch counts as a failure.
			if (top.get().isFinishing())
				throw new AssertionError("the app did not come to a screen that stays");

			System.out.println("Android runs the sync the app requested");
			// Runs the syncs that SyncStatusShadow recorded, so the server's tasks reach the
			// provider before the final screen is printed.
			SyncStatusShadow.runRequestedSyncs();
			settle();
			print(top.get());
		} finally {
			service.stop();
		}
	}

	/** Starts an activity as Android does: the one on top pauses, and goes when it has finished. */
	private Activity start(Intent intent) throws Exception {
		// Pausing and stopping the old top mirrors a new activity covering it; it is destroyed
		// only once it has called finish.
		if (top != null) {
			top.pause().stop();
			if (top.get().isFinishing())
				top.destroy();
		}
		// The component must name an Activity subclass, or asSubclass throws.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		top = Robolectric.buildActivity(type, intent).setup();
		settle();
		print(top.get());
		return top.get();
	}

	/** The user on the sign-in screen: the authorize page gives a code; its link leads back into the app. */
	private void signIn(MainActivity signIn, TaskService service) throws Exception {
		WebView webView = signIn.findViewById(R.id.webview);
		// The URL that MainActivity loaded into its WebView is the authorize page.
		String authorize = shadowOf(webView).getLastLoadedUrl();
		System.out.println("Sign-in page: " + authorize);
		String page;
		try (InputStream in = new URL(authorize).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Strips the head, the tags and extra whitespace so the page's visible text prints on one
		// line.
		System.out.println("It shows (the WebView draws nothing under Robolectric): "
				+ page.replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim());
		// The Allow link is found by its id continue; without it the run fails and prints the
		// whole page.
		Matcher link = Pattern.compile("id=\"continue\" href=\"([^\"]+)\"").matcher(page);
		if (!link.find())
			throw new AssertionError("no Allow link on the authorize page: " + page);
		// The href is HTML-escaped and may be relative, so &amp; is turned back into & and the
		// link is resolved against the authorize URL.
		String redirect = new URL(new URL(authorize), link.group(1).replace("&amp;", "&")).toString();
		System.out.println("User allows; the page moves on to " + redirect);
		// Hands the redirect to the WebView client as a WebView would on navigation, which is how
		// the app receives it.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
		// Waits up to 200 rounds of 50 ms, about 10 seconds, for the sign-in activity to finish,
		// idling the main looper so its callbacks run.
		for (int i = 0; i < 200 && !signIn.isFinishing(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	private static void settle() throws InterruptedException {
		// Ten rounds of idling with 50 ms sleeps let background work post its results to the main
		// thread, and a last idle runs them.
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
	}

	private void print(Activity activity) throws Exception {
		View decor = activity.getWindow().getDecorView();
		String name = activity.getClass().getSimpleName();
		System.out.println("Screen " + (++screens) + ": " + name + " (" + decor.getWidth() + "x" + decor.getHeight() + " px)");
		dump(decor, "");
		// The bitmap matches the decor's laid-out size; createBitmap needs both sides above zero.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File out = new File("target/launch/" + screens + "-" + name + ".png");
		// Creates target/launch on first use.
		out.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}

	private static void dump(View v, String indent) {
		// GONE views and their subtrees are left out; INVISIBLE ones are printed with a mark.
		if (v.getVisibility() == View.GONE)
			return;
		// Ids print by resource name, with a hex fallback from safeName.
		String id = v.getId() == View.NO_ID ? "" : " id/" + safeName(v);
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + id + text
				+ " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]"
				+ (v.getVisibility() == View.VISIBLE ? "" : " (invisible)"));
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				dump(g.getChildAt(i), indent + "  ");
		}
	}

	private static String safeName(View v) {
		try {
			// Ids without a resource entry make getResourceEntryName throw, so the raw id is
			// printed in hex instead.
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return Integer.toHexString(v.getId());
		}
	}
}
