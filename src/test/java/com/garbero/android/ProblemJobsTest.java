/*
 * Drives the problem-report flow under Robolectric against the fake backend. A shake or the
 * status-bar notification opens the problem screen; the tester draws on an overlay, types a
 * message and sends it; then the issue and its screenshot and overlay files are checked at the
 * backend. Other tests cover the too-short-message toast, the message field's input type and its
 * survival across recreation, and a GL wrapper giving no pixels for a view never laid out. The
 * helpers feed sensor events, search a view tree by class simple name and dispatch touch events.
 */
package com.garbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garbero.android.instrumentations.GLSurfaceViewWrapper;
import com.garbero.android.ui.ProblemActivity;
import com.google.gson.JsonObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Problem report (shake, screenshot, overlay, message, upload), the status-bar notification. */
@RunWith(RobolectricTestRunner.class)
public class ProblemJobsTest extends TesterTestBase {

	private void shake(Sensor accelerometer) {
		SensorManager sm = (SensorManager) host.getSystemService(Context.SENSOR_SERVICE);
		// Sends a resting reading of about 1 g, then a strong reading on every axis, in that
		// order. The test expects this jump to start the problem screen.
		for (float[] values : new float[][] { { 0, 0, 9.8f }, { 25, 25, 25 } }) {
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());
		}
	}

	/**
	 * Depth-first search that checks each parent before its children. Returns the first view whose
	 * class simple name matches, or null if none does.
	 */
	private static View find(View v, String simpleName) {
		if (v.getClass().getSimpleName().equals(simpleName)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), simpleName);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void touch(View v, int action, float x, float y) {
		// Uses the same down time and event time, the caller's action and coordinates, and no meta
		// state. The event is recycled once dispatched.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void shakeReportsAProblemWithScreenshotAndOverlay() throws Exception {
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is registered before login because the shake is sent after it.
		shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		final String[] reported = new String[1];
		Garbero.setListener(new Garbero.Listener() {
			public void onLoginFinished(boolean ok) {
			}

			public void onProblemReported(String message) {
				reported[0] = message;
			}
		});
		loginFromList(0);
		shake(accelerometer);
		// awaitStarted yields the intent that the shake started, and the screen is built from that
		// intent.
		ProblemActivity screen = Robolectric.buildActivity(ProblemActivity.class, awaitStarted("problem screen")).setup().get();
		View overlay = find(screen.getWindow().getDecorView(), "OverlayView");
		// Down at (20, 20), a move to (60, 60), then up: one stroke drawn on the overlay.
		touch(overlay, MotionEvent.ACTION_DOWN, 20, 20);
		touch(overlay, MotionEvent.ACTION_MOVE, 60, 60);
		touch(overlay, MotionEvent.ACTION_UP, 60, 60);
		screen.findViewByName("go_report").performClick();
		// Advances the main looper by one second of fake time after go_report, before the message
		// is typed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		((EditText) screen.findViewByName("message_edit")).setText("The score table is cut off");
		screen.findViewByName("btn_next").performClick();
		assertTrue(screen.isFinishing());
		assertEquals("The score table is cut off", reported[0]);
		Garbero.setListener(null);
		await("screenshot and overlay uploaded", new Callable<Boolean>() {
			public Boolean call() {
				return backend.files().size() == 2;
			}
		});
		JsonObject issue = received("ISSUE").get(0).getAsJsonObject("data");
		assertEquals("PROBLEM", issue.get("type").getAsString());
		assertEquals("The score table is cut off", issue.get("message").getAsString());
		// One attachment is counted even though two files, a screenshot and an overlay, are
		// uploaded.
		assertEquals(1, issue.get("num_attachments").getAsInt());
		String id = issue.get("issue_id").getAsString();
		// File keys are the issue id, a slash, then the name, an index, an underscore, the id and
		// ".png". The screenshot has index 0 and the overlay index 1.
		assertTrue(backend.files().get(id + "/screenshot0_" + id + ".png").length > 0);
		assertTrue(backend.files().get(id + "/overlay1_" + id + ".png").length > 0);
	}

	@Test
	public void notificationReportActionOpensTheScreenAndAShortMessageIsNotSent() throws Exception {
		loginFromList(0);
		final NotificationManager nm = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
		await("the report notification", new Callable<Boolean>() {
			public Boolean call() {
				Notification n = shadowOf(nm).getAllNotifications().get(0);
				return "Testing: tap to report a problem.".equals(String.valueOf(shadowOf(n).getContentText()));
			}
		});
		// "too short" is 9 characters, under the 10 that the toast asks for, so the screen stays
		// open.
		ProblemActivity screen = reportFromNotification("too short");
		assertEquals("Please describe the problem in 10 characters or more.", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		Garbero.end();
		// Ends the session, waits half a second for any issue to arrive, then checks that none
		// did.
		Thread.sleep(500);
		assertTrue(received("ISSUE").isEmpty());
	}

	@Test
	public void aGLViewNotYetLaidOutGivesNoPixels() throws Exception {
		GLSurfaceViewWrapper wrapper = new GLSurfaceViewWrapper(new GLSurfaceView(RuntimeEnvironment.getApplication()));
		ClassLoader loader = GL.class.getClassLoader();
		// GL10 is resolved through GL's class loader so that both interfaces come from the same
		// loader, as Proxy requires. Every proxied GL call returns null.
		wrapper.wrap((GL) Proxy.newProxyInstance(loader, new Class<?>[] { GL.class, Class.forName(GL10.class.getName(), false, loader) }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				return null;
			}
		}));
		assertNull(wrapper.savePixels());
	}

	@Test
	public void theMessageFieldTakesSentencesOnManyLinesAndKeepsTheTextWhenTurned() throws Exception {
		loginFromList(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Drains the activities started by login, so that the next start is the problem screen
		// opened from the notification.
		while (shadowOf(host).getNextStartedActivity() != null) {
			// the test cycle screen, left open
		}
		NotificationManager nm = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
		ActivityController<ProblemActivity> controller = Robolectric.buildActivity(ProblemActivity.class, awaitStarted("problem screen")).setup();
		EditText message = (EditText) controller.get().findViewByName("message_edit");
		// The field's class bits must be plain text, with both the multi-line and the
		// sentence-capitalisation flags set.
		assertEquals(InputType.TYPE_CLASS_TEXT, message.getInputType() & InputType.TYPE_MASK_CLASS);
		assertTrue((message.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
		assertTrue((message.getInputType() & InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) != 0);
		message.setText("The standings table is cut off");
		// Recreate runs the activity through a configuration change such as rotation, and the
		// typed text must be restored afterwards.
		controller.recreate();
		assertEquals("The standings table is cut off", ((EditText) controller.get().findViewByName("message_edit")).getText().toString());
	}
}
