/*
 * Drives BabyActivity under Robolectric the way a user would, and checks what each action shows
 * and plays. Before every test, launch() sets up the Phone device settings and then starts the
 * activity from the package's launcher intent. Tests therefore begin with the resting baby and, on
 * a first launch, the name dialog. Views, drawables, sounds and sensors are inspected through
 * Robolectric shadows. Private activity fields such as soundPool, myRecorder, mSensorListener and
 * the MediaPlayer fields are read by reflection, so renaming them breaks these tests. Timed
 * behaviour is checked by advancing the main looper's clock with idle(). The recording timer is
 * the exception: it runs on the wall clock.
 */
package com.fenlezo.talkingbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import device.Phone;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** Each thing the baby does, driven by touch through BabyActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class BabyActivityTest {
	/**
	 * The four tear views must all show and animate while the baby cries, and all hide once crying
	 * ends.
	 */
	private static final int[] TEAR_DROPS = {R.id.crydrop1, R.id.crydrop2, R.id.crydrop3,
			R.id.crydrop4};
	/**
	 * The application that the sensor manager and the settings provider below are taken from. It
	 * is declared before sensorManager so that field's initializer sees it already set.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Kept for lifecycle calls such as pause and resume. A relaunch inside a test replaces
	 * activity but not this controller.
	 */
	private ActivityController<BabyActivity> controller;
	private BabyActivity activity;

	/**
	 * Phone.install() runs first because the accelerometer, the media lengths and the brightness
	 * setting must already exist when setup() creates and resumes the activity.
	 */
	@Before
	public void launch() {
		Phone.install();
		controller = start();
		activity = controller.get();
	}

	private ActivityController<BabyActivity> start() {
		// Asserting the class of the resolved launcher intent checks that the manifest makes
		// BabyActivity the entry point. setup() then takes the activity through create, start and
		// resume.
		Intent launcher = context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName());
		assertEquals(BabyActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(BabyActivity.class, launcher).setup();
	}

	/**
	 * The return type is inferred at the call site, so a view of the wrong type fails with a
	 * ClassCastException where the result is used.
	 */
	private <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	/**
	 * Advances the main looper's clock by millis and runs every task posted within that window, so
	 * delayed animations and handlers finish without real waiting.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The drawable resource the view's background was loaded from. */
	private static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/**
	 * Throws a ClassCastException if the background is not an AnimationDrawable.
	 */
	private static boolean animating(View view) {
		return ((AnimationDrawable) view.getBackground()).isRunning();
	}

	/**
	 * The resting state: the frame animation is the baby's background and it is running.
	 */
	private void assertIdle() {
		assertEquals(R.drawable.babyframeanimation, background(view(R.id.baby)));
		assertTrue(animating(view(R.id.baby)));
	}

	private void assertButtonsEnabled() {
		for (int id : new int[] {R.id.batthy, R.id.fun, R.id.milk, R.id.sleep, R.id.walk,
				R.id.record}) {
			assertTrue(view(id).isEnabled());
		}
	}

	/**
	 * The file the recorder is expected to write and SoundPool to load.
	 */
	private static String recordingPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/talkingbaby.3gpp";
	}

	private String name() {
		return ((TextView) view(R.id.babyname)).getText().toString();
	}

	/**
	 * Reads the activity's private soundPool field, so the shadow sees every play and load the
	 * activity requests.
	 */
	private ShadowSoundPool sounds() {
		return shadowOf((SoundPool) ReflectionHelpers.getField(activity, "soundPool"));
	}

	/**
	 * Reads a private MediaPlayer field by name; the activity must already have created that
	 * player.
	 */
	private MediaPlayer player(String field) {
		return ReflectionHelpers.getField(activity, field);
	}

	/** Players then act as a phone's do: a wrong call breaks them. */
	private void strictPlayers(String... fields) {
		for (String field : fields) {
			shadowOf(player(field)).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
		}
	}

	/**
	 * The event goes straight to the view, so y is in the view's own coordinates. x is the view's
	 * horizontal centre, and both the down time and event time are zero.
	 */
	private static void touch(View view, int action, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.getWidth() / 2f, y, 0));
	}

	/**
	 * Answers whichever dialog was shown last: it types the name and presses the yes button.
	 */
	private static Dialog answerNameDialog(String name) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText1)).setText(name);
		dialog.findViewById(R.id.btn_yes).performClick();
		return dialog;
	}

	@Test
	public void firstLaunchAsksTheNameAndLaterLaunchesShowIt() {
		assertIdle();
		assertButtonsEnabled();
		assertEquals(View.VISIBLE, view(R.id.record).getVisibility());
		assertEquals(View.GONE, view(R.id.playmusic).getVisibility());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Talking Baby", shadowOf(dialog).getTitle());
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals("Baby",
				((EditText) dialog.findViewById(R.id.editText1)).getText().toString());

		answerNameDialog("Lulu");
		assertFalse(dialog.isShowing());
		assertEquals("Lulu", name());

		// The shown-dialog count must not grow on the second launch, which proves a saved name
		// suppresses the dialog. The second activity replaces activity, so name() reads the new
		// label.
		int shown = ShadowDialog.getShownDialogs().size();
		activity = start().get();
		assertEquals("Lulu", name());
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void tapOnTheNameAsksItAgain() {
		Dialog first = answerNameDialog("Lulu");
		view(R.id.babyname).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		// Must be a new dialog, not the first one shown again.
		assertTrue(again != first && again.isShowing());
		answerNameDialog("Mia");
		assertEquals("Mia", name());
	}

	@Test
	public void touchBelowTheTopThirdLaughsAndInItCries() {
		View baby = view(R.id.baby);
		// Tests the boundary: a touch exactly a third of the way down laughs, and one pixel higher
		// cries. For a 300 px view, y 100 laughs and y 99 cries.
		float third = baby.getHeight() / 3f;
		touch(baby, MotionEvent.ACTION_DOWN, third);
		assertEquals(R.drawable.babysmile, background(baby));
		assertTrue(animating(baby));
		assertTrue(sounds().wasResourcePlayed(R.raw.laughbaby));
		assertFalse(sounds().wasResourcePlayed(R.raw.babycrying));

		touch(baby, MotionEvent.ACTION_DOWN, third - 1);
		assertEquals(R.drawable.cry, background(baby));
		assertTrue(sounds().wasResourcePlayed(R.raw.babycrying));
		for (int id : TEAR_DROPS) {
			assertEquals(View.VISIBLE, view(id).getVisibility());
			assertTrue(view(id).getAnimation() != null);
		}

		// Six seconds lets the crying end, the tears hide and the baby return to rest.
		idle(6000);
		for (int id : TEAR_DROPS) {
			assertEquals(View.GONE, view(id).getVisibility());
		}
		assertIdle();

		// A drag is one touch: its moves, sent the way the window sends them, laugh no more.
		sounds().clearPlayed();
		// Dispatching through the activity takes window coordinates, so the view's window position
		// is added to its centre.
		int[] at = new int[2];
		baby.getLocationInWindow(at);
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
					at[0] + baby.getWidth() / 2f, at[1] + baby.getHeight() / 2f, 0));
		}
		// Down, two moves and up must produce exactly one laugh.
		assertEquals(1, sounds().getResourcePlaybacks(R.raw.laughbaby).size());
	}

	@Test
	public void recordThenStopPlaysTheRecordingBackFasterAndHigher() {
		view(R.id.record).performClick();
		// The recorder is read by reflection so its state, audio source and output file can be
		// checked.
		MediaRecorder recorder = ReflectionHelpers.getField(activity, "myRecorder");
		ShadowMediaRecorder recording = shadowOf(recorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recording.getState());
		assertEquals(MediaRecorder.AudioSource.MIC, recording.getAudioSource());
		assertEquals(recordingPath(), recording.getOutputPath());
		assertEquals(R.drawable.babylisten, background(view(R.id.baby)));
		assertEquals(View.VISIBLE, view(R.id.speak).getVisibility());
		assertTrue(view(R.id.speak).getAnimation() != null);
		assertEquals(View.GONE, view(R.id.record).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.playmusic).getVisibility());

		view(R.id.playmusic).performClick();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recording.getState());
		// SoundPool loads the file in the background; it can play only once loaded.
		assertFalse(sounds().wasPathPlayed(recordingPath()));
		// Marking the file loaded lets the pending playback run. The test expects rate 1.54,
		// compared exactly.
		sounds().notifyPathLoaded(recordingPath(), true);
		assertEquals(1.54f, sounds().getPathPlaybacks(recordingPath()).get(0).rate, 0f);
		assertEquals(R.drawable.babytalk, background(view(R.id.baby)));
		assertEquals(View.VISIBLE, view(R.id.record).getVisibility());
		assertEquals(View.GONE, view(R.id.playmusic).getVisibility());
		// Every source lasts Phone.LENGTH_MS, 2000 ms, so after that the talking has ended and the
		// baby rests.
		idle(Phone.LENGTH_MS);
		assertIdle();
	}

	@Test
	public void recordingStopsAndPlaysBackByItselfAfter15Seconds() throws Exception {
		view(R.id.record).performClick();
		ShadowMediaRecorder recording = shadowOf(
				(MediaRecorder) ReflectionHelpers.getField(activity, "myRecorder"));
		// The timer is a real thread on the wall clock; its work is posted to the main looper.
		long deadline = System.currentTimeMillis() + 20000;
		// Polls every 100 ms, running posted work each time, until the recorder is released or 20
		// s pass. The assertion below then tells a timeout apart from success.
		while (recording.getState() != ShadowMediaRecorder.STATE_RELEASED
				&& System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recording.getState());
		// Playback still waits for the load, just as after a manual stop.
		sounds().notifyPathLoaded(recordingPath(), true);
		assertEquals(1.54f, sounds().getPathPlaybacks(recordingPath()).get(0).rate, 0f);
		assertEquals(View.VISIBLE, view(R.id.record).getVisibility());
		assertEquals(View.GONE, view(R.id.playmusic).getVisibility());
		assertButtonsEnabled();
	}

	@Test
	public void ballIsKickedChasedAndBounces() {
		// Walk stays disabled while the ball plays. Five seconds cover the kick, chase and bounce
		// sounds.
		view(R.id.fun).performClick();
		assertEquals(View.VISIBLE, view(R.id.ball).getVisibility());
		assertFalse(view(R.id.walk).isEnabled());
		idle(5000);
		assertTrue(sounds().wasResourcePlayed(R.raw.ballfall));
		assertTrue(sounds().wasResourcePlayed(R.raw.playwalk));
		assertTrue(sounds().wasResourcePlayed(R.raw.afterballkick));
		assertEquals(View.GONE, view(R.id.ball).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.baby).getVisibility());
		assertIdle();
		assertButtonsEnabled();
	}

	@Test
	public void walkCrossesTheScreenThenTheBabyIsBack() {
		// The running sprite replaces the baby until three seconds have passed.
		view(R.id.walk).performClick();
		assertEquals(View.VISIBLE, view(R.id.walkstart).getVisibility());
		assertEquals(R.drawable.babyrun, background(view(R.id.walkstart)));
		assertEquals(View.GONE, view(R.id.baby).getVisibility());
		assertTrue(player("babywalk_sound").isPlaying());
		idle(3000);
		assertEquals(View.GONE, view(R.id.walkstart).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.baby).getVisibility());
		assertFalse(player("babywalk_sound").isPlaying());
		assertIdle();
		assertButtonsEnabled();
	}

	@Test
	public void sleepDimsTheScreenAndASecondTapWakesTheBaby() {
		view(R.id.sleep).performClick();
		assertEquals(R.drawable.babysleep, background(view(R.id.baby)));
		assertTrue(player("sleep_sound").isPlaying());
		// 0.2 is the dimmed window brightness expected while the baby sleeps.
		assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0f);
		assertFalse(view(R.id.walk).isEnabled());

		view(R.id.sleep).performClick();
		// Waking restores the system setting as a window fraction: 128 / 255, about 0.502.
		assertEquals(Phone.BRIGHTNESS / 255f,
				activity.getWindow().getAttributes().screenBrightness, 0f);
		assertFalse(player("sleep_sound").isPlaying());
		assertIdle();
		assertButtonsEnabled();
	}

	@Test
	public void sleepWritesTheSettingOnlyWhereAllowedAndElseAsksForIt() throws Exception {
		view(R.id.sleep).performClick();
		// Before any app-op is set, no settings screen may open, and the system brightness must
		// still read 128.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(Phone.BRIGHTNESS, Settings.System.getInt(context.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS));

		// MODE_ERRORED denies WRITE_SETTINGS to this app. The next sleep must then ask for the
		// permission through the manage-write-settings screen for this package.
		shadowOf(context.getSystemService(AppOpsManager.class)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
				context.getPackageName(), AppOpsManager.MODE_ERRORED);
		view(R.id.sleep).performClick();
		Intent asked = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
		assertEquals("package:" + context.getPackageName(), asked.getDataString());
	}

	@Test
	public void bathWhileHeldFillsTheBarAndReleaseReturns() {
		View bath = view(R.id.batthy);
		ProgressBar progress = view(R.id.progress);
		// y = 1 lands inside the button. Holding it keeps the bath going until the release below.
		touch(bath, MotionEvent.ACTION_DOWN, 1);
		assertEquals(View.VISIBLE, view(R.id.bg_bath).getVisibility());
		assertEquals(View.GONE, view(R.id.bg_main).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.babybath).getVisibility());
		assertTrue(animating(view(R.id.babybath)));
		assertEquals(View.GONE, view(R.id.baby).getVisibility());
		assertTrue(player("bath_sound").isPlaying());
		assertEquals(View.VISIBLE, progress.getVisibility());
		// Progress must grow between the first and second second, so the bar fills while held
		// rather than jumping once.
		idle(1000);
		int filled = progress.getProgress();
		assertTrue(filled > 0);
		idle(1000);
		assertTrue(progress.getProgress() > filled);

		touch(bath, MotionEvent.ACTION_UP, 1);
		assertEquals(View.VISIBLE, view(R.id.bg_main).getVisibility());
		assertEquals(View.GONE, view(R.id.bg_bath).getVisibility());
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals(View.VISIBLE, view(R.id.baby).getVisibility());
		assertFalse(player("bath_sound").isPlaying());
		assertIdle();
	}

	@Test
	public void milkWhileHeldDrinksAndReleaseTakesTheBottleAway() {
		View milk = view(R.id.milk);
		View bottle = view(R.id.bottlestart);
		ProgressBar progress = view(R.id.progress);
		// Let go before the bottle arrives; the drinking sound must still play the next time.
		strictPlayers("drink_sound");
		// Press and release at once, then wait the same 1500 ms the bottle takes below, so the
		// cut-short run is over before the real one.
		touch(milk, MotionEvent.ACTION_DOWN, 1);
		touch(milk, MotionEvent.ACTION_UP, 1);
		idle(1500);

		// On the second hold, the bottle shows; 1500 ms later it is gone and the baby drinks while
		// progress rises.
		touch(milk, MotionEvent.ACTION_DOWN, 1);
		assertEquals(View.VISIBLE, bottle.getVisibility());
		idle(1500);
		assertEquals(View.GONE, bottle.getVisibility());
		assertEquals(R.drawable.babydrinkanim, background(view(R.id.baby)));
		assertTrue(player("drink_sound").isPlaying());
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertTrue(progress.getProgress() > 0);

		// Release shows the bottle again as it is taken away and stops the sound. 1500 ms later
		// both the bottle and the bar are gone.
		touch(milk, MotionEvent.ACTION_UP, 1);
		assertEquals(View.VISIBLE, bottle.getVisibility());
		assertFalse(player("drink_sound").isPlaying());
		idle(1500);
		assertEquals(View.GONE, bottle.getVisibility());
		assertEquals(View.GONE, progress.getVisibility());
		assertIdle();
		assertButtonsEnabled();
	}

	/**
	 * Initialized from context, so it must stay declared after that field. Its shadow is where the
	 * tests send readings and look for the activity's listener.
	 */
	private final SensorManager sensorManager = (SensorManager) context
			.getSystemService(Context.SENSOR_SERVICE);

	private ShadowSensorManager sensors() {
		return shadowOf(sensorManager);
	}

	/**
	 * Sends the given number of identical readings to every registered listener, 50 ms apart. Each
	 * call restarts the timestamps at 0.
	 */
	private void accelerate(float x, float y, float z, int times) {
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		for (int i = 0; i < times; i++) {
			sensors().sendSensorEventToListeners(SensorEventBuilder
					.newBuilder(accelerometer, new float[] {x, y, z})
					.setTimestamp(i * 50000000L).build());
		}
	}

	@Test
	public void shakingDancesFor15Seconds() {
		// Each reading has magnitude sqrt(25² + 9.81²) ≈ 26.86 m/s², which is 17.05 away from
		// gravity and past the threshold of 6. Three such readings at 0, 50 and 100 ms fall within
		// 500 ms, so ShakeEventListener reports one shake.
		accelerate(25f, 0f, 9.81f, 3);
		assertEquals(R.drawable.babydance, background(view(R.id.baby)));
		assertEquals(View.VISIBLE, view(R.id.dancelight).getVisibility());
		assertTrue(player("dance_sound").isPlaying());
		// The dance must be over after 15 seconds.
		idle(15000);
		assertEquals(View.GONE, view(R.id.dancelight).getVisibility());
		assertFalse(player("dance_sound").isPlaying());
		assertIdle();
	}

	@Test
	public void aPhoneAtRestOrABusyBabyDancesNot() {
		// Neither batch counts as movement. (0, 0, 9.81) is exactly gravity, and (0, 6.9, 6.9) has
		// magnitude ≈ 9.76, less than 0.1 away from gravity.
		accelerate(0f, 0f, 9.81f, 20);
		accelerate(0f, 6.9f, 6.9f, 20);
		assertIdle();
		assertEquals(View.GONE, view(R.id.dancelight).getVisibility());

		view(R.id.walk).performClick();
		// The same three sharp readings that start a dance above arrive mid-walk; the test expects
		// the dance to stay off.
		accelerate(25f, 0f, 9.81f, 3);
		assertEquals(View.GONE, view(R.id.dancelight).getVisibility());
		assertFalse(player("dance_sound").isPlaying());
	}

	@Test
	public void pauseSilencesAndResumeListensAgainAndBackCloses() {
		// The listener instance is taken from the activity so the shadow can be asked whether it
		// is registered.
		ShakeEventListener listener = ReflectionHelpers.getField(activity, "mSensorListener");
		view(R.id.sleep).performClick();
		// Pausing must unregister the listener and stop the sleep sound. Resuming must register
		// the same instance again.
		controller.pause();
		assertFalse(sensors().hasListener(listener));
		assertFalse(player("sleep_sound").isPlaying());
		controller.resume();
		assertTrue(sensors().hasListener(listener));

		view(R.id.walk).performClick();
		// A back press is a down followed by an up. Mid-walk, it must still finish the activity
		// and stop the walk sound.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertFalse(player("babywalk_sound").isPlaying());
	}

	@Test
	public void soundsNotYetPlayedStillPlayAfterPauseAndResume() {
		String[] players = {"bath_sound", "dance_sound", "babywalk_sound", "sleep_sound",
				"drink_sound"};
		// With the players strict, calling start() on a player that pause left in the wrong state
		// would fail. Each player must therefore play after pause and resume.
		strictPlayers(players);
		controller.pause().resume();
		for (String field : players) {
			player(field).start();
			assertTrue(field, player(field).isPlaying());
		}
	}

	@Test
	public void menuKeyShowsTheMainMenu() {
		// The window asks the activity for its options panel when the menu key is pressed.
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
	}
}
