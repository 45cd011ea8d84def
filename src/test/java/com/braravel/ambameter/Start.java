/*
 * Drives the app in the JVM as a phone would: a FleetServer is served, the launcher intent opens
 * MainActivity, and a loop advances wall time and main-looper time together in 50 ms steps until
 * the run time ends. Each pass builds and sets up every started activity, creates and starts every
 * started service, and destroys finishing activities above the first. It then sums up the top
 * screen, or a showing dialog, as its class name, visible texts and latest toast. Only a changed
 * summary is printed and drawn to a numbered PNG.
 */
package com.braravel.ambameter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fleetserver.FleetServer;

/**
 * The start (README): plays the phone's part on Robolectric. It starts the server replacement,
 * launches MainActivity as the launcher does, runs the main looper in real time, starts each
 * activity and service the app starts, and prints each screen with its visible texts, saving a
 * PNG of it under target/. Settings: -Dstart.seconds (how long it runs), -Dstart.version (the
 * app version the server reports).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * Counts the pictures saved so far and numbers the PNG files in the order the screens
	 * appeared.
	 */
	private int shots;

	@Test
	public void start() throws Exception {
		FleetServer server = Phone.serve();
		// Integer.getInteger falls back to 1 when the property is absent or not an integer, and
		// start.seconds falls back to 12 the same way.
		server.setAppVersion(Integer.getInteger("start.version", 1));
		Application app = Phone.setUp(13.0827, 80.2707);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, MainActivity.class.getName());
		// Controllers kept in start order, with the last one taken as the top screen; index 0, the
		// launched MainActivity, is never removed by the cleanup loop.
		List<ActivityController<? extends Activity>> stack = new ArrayList<>();
		stack.add(Robolectric.buildActivity(MainActivity.class, launch).setup());
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 12);
		String shown = "";
		while (System.currentTimeMillis() < end) {
			// Sleeping 50 ms and then idling the looper for 50 ms keeps looper time close to wall
			// time, so that both posted timers and replies from background threads get their turn.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent next;
			// The queue is polled again after each setup, so an activity started by another
			// activity's setup is still built in the same pass.
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				stack.add(Robolectric.buildActivity(
						Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
			}
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				// create() followed by startCommand(0, 1) runs onCreate and one onStartCommand
				// with start id 1; the controller is not kept.
				Robolectric.buildService(Class.forName(next.getComponent().getClassName())
						.asSubclass(Service.class), next).create().startCommand(0, 1);
			}
			// Walks down from the top and stops at index 1, so removing an entry never shifts one
			// still to be visited; each finishing activity is paused, stopped and destroyed.
			for (int i = stack.size() - 1; i > 0; i--) {
				if (stack.get(i).get().isFinishing()) stack.remove(i).pause().stop().destroy();
			}
			Activity top = stack.get(stack.size() - 1).get();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The latest dialog is used only while it is showing, and a dismissed one falls back
			// to the top activity's window.
			View view = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
					: top.getWindow().getDecorView();
			// A summary is the class name, then " + dialog" when a dialog is drawn, then one
			// indented line per visible text, then the latest toast; that toast stays in every
			// later summary.
			String screen = top.getClass().getSimpleName() + (view == top.getWindow().getDecorView() ? "" : " + dialog")
					+ texts(view, new StringBuilder()) + (ShadowToast.getTextOfLatestToast() == null ? ""
					: "\n  toast: " + ShadowToast.getTextOfLatestToast());
			if (!screen.equals(shown)) {
				shown = screen;
				System.out.println("== " + screen + "\n  picture: " + save(view, top.getClass().getSimpleName()));
			}
		}
		server.stop();
	}

	/**
	 * Collects texts depth-first in child order. Views that are not shown add nothing, and neither
	 * do their children. A TextView adds its text, or its hint when the text is empty.
	 */
	private static String texts(View view, StringBuilder out) {
		if (!view.isShown()) return out.toString();
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) out.append("\n  ").append(shown);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
		}
		return out.toString();
	}

	private String save(View view, String name) throws Exception {
		// The size is clamped to at least 1 px because createBitmap rejects a zero width or
		// height, so a view that is not laid out yet gives a 1×1 picture.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// For example, the third picture, taken on MainActivity, is saved as
		// target/start-3-MainActivity.png; mkdirs creates target/ when it is missing.
		File file = new File("target/start-" + (++shots) + "-" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream png = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		return file.getPath();
	}
}
