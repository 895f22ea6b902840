/*
 * An interactive virtual baby screen: taps on the baby, buttons and phone shakes swap frame
 * animations, play short SoundPool clips and looping MediaPlayer tracks, and show toast hints.
 * Most actions begin with cancelAll(), which stops clips, disables the buttons and clears the
 * babytouch and handle_thread flags. They end with ActivateAll(), reached from a delayed Handler
 * post, a view animation's end callback or a button release. milkprogress and bathprogress are
 * shared counters: most actions lower them, holding the milk or bath button raises them through
 * progressRunnable, and their values gate the milk and bath hints. A recording runs start(), then
 * stop() and play(), either when the play button is pressed or after a 15 s timer. The shake
 * listener receives readings only between onResume and onPause.
 */
package com.fenlezo.talkingbaby;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as click listener for the record, play, fun, walk, sleep and name views. It is also the
 * listener for the bottle, ball and run view animations, whose start and end callbacks chain those
 * sequences together.
 */
public class BabyActivity extends Activity implements View.OnClickListener,
		Animation.AnimationListener {
	AnimationDrawable babyanimation;
	AnimationDrawable babybathanimation;
	AnimationDrawable babydrinkanim;
	AnimationDrawable babysleep;
	AnimationDrawable babytalk;
	AnimationDrawable babydanceanim;
	AnimationDrawable babylisten;
	AnimationDrawable babyfunrun;
	AnimationDrawable babyfunrun2;
	AnimationDrawable babysmileanim;

	Animation cryanimright;
	Animation cryanimleft;
	Animation cryanimleft2;
	Animation cryanimright2;
	Animation ballanim;
	Animation ballbounceafter;
	Animation speakerblink;
	Animation dancefloor;
	Animation babyrunanim;
	Animation bottlestart;
	Animation bottleend;

	ImageView baby;
	ImageView babybath;
	ImageView crydrop1, crydrop2, crydrop3, crydrop4;
	ImageView ball;
	ImageView speak;
	ImageView babywalkstart;
	ImageView btlstart;

	RelativeLayout bg_bath;
	RelativeLayout mainlayout;
	RelativeLayout dancelight;

	Timer record_timer;
	Button bath;
	Button fun;
	Button milk;
	Button sleep;
	Button walk;
	Button playmusic;
	Button record;
	ProgressBar progressBar;

	/**
	 * Screen size in pixels, read once in onCreate; every view size below is a fraction of these
	 * two numbers.
	 */
	int ht, wt, babywidth, babyheight;
	int record_duration;
	/**
	 * Keys into soundsMap, which maps each key to the sample id SoundPool returned when the clip
	 * was loaded.
	 */
	static final int SOUND_CRY = 1;
	static final int SOUND_LAUGH = 2;
	static final int SOUND_VOICE = 3;
	static final int SOUND_KICK = 4;
	static final int SOUND_FALL = 5;
	static final int SOUND_RUN = 6;

	boolean fun_ok = true;

	private MediaRecorder myRecorder;
	private MediaPlayer myPlayer;
	private SoundPool soundPool;
	private AudioManager mAudioManager;
	public MediaPlayer bath_sound;
	public MediaPlayer dance_sound;
	public MediaPlayer drink_sound;
	public MediaPlayer babywalk_sound;
	public MediaPlayer sleep_sound;
	private SensorManager mSensorManager;
	private ShakeEventListener mSensorListener;
	private HashMap<Integer, Integer> soundsMap;
	private int brightness;
	private ContentResolver cResolver;
	private Window window;
	/**
	 * Stream ids returned by SoundPool.play, kept so each clip can be stopped later. Stopping a
	 * stream that is not playing has no effect, so these ids are stopped freely before new
	 * actions.
	 */
	private int mVoiceStream = 0;
	private int mLaughStream = 0;
	private int mCryStream = 0;
	private int mKickStream = 0;
	private int mFallStream = 0;
	private int mRunStream = 0;
	/**
	 * sleepmode makes the sleep button a toggle. babytouch is true only while the baby is idle,
	 * and a shake starts the dance only then. handle_thread is cleared by cancelAll and set by
	 * ActivateAll; delayed resets check it so they don't replace a newer action's animation. play
	 * tells the end of babyrunanim whether the ball sequence continues (fun) or the walk is over.
	 */
	Boolean sleepmode = false;
	Boolean babytouch = true;
	Boolean handle_thread = true;
	Boolean play = true;

	String babyname;
	/**
	 * Care counters shown on progressBar. Holding a button raises one of them, most other actions
	 * lower them, and cancelAll clamps negative values back to 0.
	 */
	int bathprogress = 0;
	int milkprogress = 0;
	int totalsize = 0;
	int streamId;
	/**
	 * Music stream volume as a fraction of its maximum, for example 6 of 15 gives 0.4. It is
	 * recomputed before clips play so a volume change is picked up.
	 */
	float streamVolume;
	String PREFS_NAME = "com.fenlezo.talkingbaby";
	TextView name;
	SharedPreferences preferences;
	Random random;
	private String outputFile = null;
	Typeface name_font;
	Typeface toast_font;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, since window features cannot be requested once content
		// is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_baby);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		ht = displaymetrics.heightPixels;
		wt = displaymetrics.widthPixels;
		cResolver = this.getContentResolver();
		window = this.getWindow();
		// Saved so leaving sleep mode can restore it; if the setting is missing, brightness stays
		// 0.
		try {
			brightness = Settings.System.getInt(cResolver,
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			Log.e("Error", "Cannot access system brightness");
			e.printStackTrace();
		}

		progressBar = (ProgressBar) findViewById(R.id.progress);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.GONE);
		ViewGroup.LayoutParams params = progressBar.getLayoutParams();
		// For a 1920 by 1080 screen this gives a bar 426 px tall and about 70 px wide. The fields
		// are changed in place before the first layout pass, so no setLayoutParams call is needed.
		params.height = (int) (ht / 4.5f);
		params.width = (int) (wt - (wt / 1.07f));

		// Up to 10 streams at once. SOUND_VOICE is not loaded here; play() loads it from the
		// recording.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		soundsMap = new HashMap<Integer, Integer>();
		// load() returns a sample id at once while decoding continues in the background; a play()
		// made before decoding ends returns 0 and makes no sound.
		soundsMap.put(SOUND_CRY,
				soundPool.load(this, R.raw.babycrying, 1));
		soundsMap.put(SOUND_LAUGH,
				soundPool.load(this, R.raw.laughbaby, 1));
		soundsMap.put(SOUND_KICK,
				soundPool.load(this, R.raw.afterballkick, 1));
		soundsMap.put(SOUND_FALL,
				soundPool.load(this, R.raw.ballfall, 1));
		soundsMap.put(SOUND_RUN,
				soundPool.load(this, R.raw.playwalk, 1));

		baby = (ImageView) findViewById(R.id.baby);
		// These two fractions are the resting baby size; dance, sleep and the ball sequence
		// restore exactly these values when they end.
		baby.getLayoutParams().height = (int) (ht / 1.60f);
		baby.getLayoutParams().width = (int) (wt / 2.0f);

		bg_bath = (RelativeLayout) findViewById(R.id.bg_bath);
		bg_bath.setVisibility(View.GONE);
		speak = (ImageView) findViewById(R.id.speak);

		dancelight = (RelativeLayout) findViewById(R.id.dancelight);
		dancelight.setVisibility(View.GONE);

		bath = (Button) findViewById(R.id.batthy);
		fun = (Button) findViewById(R.id.fun);
		milk = (Button) findViewById(R.id.milk);
		name = (TextView) findViewById(R.id.babyname);
		name_font = Typeface.createFromAsset(getAssets(), "EraserRegular.ttf");
		name.setTypeface(name_font);
		name.setTextColor(Color.MAGENTA);
		// setTextSize(float) uses sp units; wt - wt/1.05 is about 4.8% of width, for example 51
		// for a 1080 px wide screen.
		name.setTextSize(wt - wt / 1.05f);
		ViewGroup.LayoutParams paramstext = name.getLayoutParams();
		paramstext.height = (int) (ht - ht / 1.1f);
		paramstext.width = (int) (wt - wt / 1.5f);

		sleep = (Button) findViewById(R.id.sleep);
		speak.setVisibility(View.GONE);
		walk = (Button) findViewById(R.id.walk);
		playmusic = (Button) findViewById(R.id.playmusic);
		ViewGroup.LayoutParams playparams = playmusic.getLayoutParams();
		// Both buttons take about 7.4% of the height (0.08/1.08) and 12.3% of the width
		// (0.14/1.14).
		playparams.height = (int) (ht - ht / 1.08f);
		playparams.width = (int) (wt - wt / 1.14f);
		playmusic.setOnClickListener(this);
		record = (Button) findViewById(R.id.record);
		ViewGroup.LayoutParams recordparams = record.getLayoutParams();
		recordparams.height = (int) (ht - ht / 1.08f);
		recordparams.width = (int) (wt - wt / 1.14f);
		record.setOnClickListener(this);
		record.setSoundEffectsEnabled(false);
		name.setOnClickListener(this);
		sleep.setOnClickListener(this);
		fun.setOnClickListener(this);
		walk.setOnClickListener(this);

		babybath = (ImageView) findViewById(R.id.babybath);
		babybath.setVisibility(View.GONE);
		babybath.getLayoutParams().height = (int) (ht / 1.30f);
		babybath.getLayoutParams().width = (int) (wt / 1.10f);
		babywidth = baby.getWidth();
		babyheight = baby.getHeight();

		babywalkstart = (ImageView) findViewById(R.id.walkstart);
		babywalkstart.setVisibility(View.GONE);
		ViewGroup.MarginLayoutParams walkparams = (ViewGroup.MarginLayoutParams) babywalkstart
				.getLayoutParams();
		// Left margin is about 23% of the width (wt - wt/1.3), and the bottom margin is ht/3.7.
		walkparams.setMargins((int) (wt - (wt / 1.3f)), 0, 0,
				(int) (ht / 3.7f));
		babywalkstart.getLayoutParams().height = (int) (ht / 2.7f);
		babywalkstart.getLayoutParams().width = (int) (wt / 2.8f);

		btlstart = (ImageView) findViewById(R.id.bottlestart);

		mainlayout = (RelativeLayout) findViewById(R.id.bg_main);
		mainlayout.setVisibility(View.VISIBLE);
		crydrop1 = (ImageView) findViewById(R.id.crydrop1);
		crydrop2 = (ImageView) findViewById(R.id.crydrop2);
		crydrop3 = (ImageView) findViewById(R.id.crydrop3);
		crydrop4 = (ImageView) findViewById(R.id.crydrop4);
		ball = (ImageView) findViewById(R.id.ball);
		ball.setVisibility(View.GONE);
		ball.getLayoutParams().height = (int) (ht - ht / 1.25f);
		ball.getLayoutParams().width = (int) (wt - wt / 1.5f);

		crydrop1.getLayoutParams().height = (int) (ht - (ht / 0.1f));
		crydrop1.getLayoutParams().width = (int) (wt - (wt / 0.1f));
		crydrop2.getLayoutParams().height = (int) (ht - (ht / 0.2f));
		crydrop2.getLayoutParams().width = (int) (wt - (wt / 0.2f));
		crydrop3.getLayoutParams().height = (int) (ht - (ht / 0.3f));
		crydrop3.getLayoutParams().width = (int) (wt - (wt / 0.3f));
		crydrop4.getLayoutParams().height = (int) (ht - (ht / 0.5f));
		crydrop4.getLayoutParams().width = (int) (wt - (wt / 0.5f));

		// Each background swap is followed by a fresh cast, because a stored AnimationDrawable
		// only controls the drawable that is currently on the view.
		baby.setBackgroundResource(R.drawable.babyframeanimation);
		babyanimation = (AnimationDrawable) baby.getBackground();
		babyanimation.start();

		cryanimright = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.crydropright);
		cryanimleft = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.crydropleft);
		cryanimleft2 = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.crydropleft2);
		cryanimright2 = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.crydropright2);
		ballanim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.ballbounce);
		ballbounceafter = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.cycle);
		// Registering this activity routes the start and end of these animations to
		// onAnimationStart and onAnimationEnd, which drive the ball sequence.
		ballbounceafter.setAnimationListener(this);
		ballanim.setAnimationListener(this);

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensorListener = new ShakeEventListener();

		dance_sound = MediaPlayer.create(this, R.raw.dance);
		// The looped tracks are started when an action begins and paused when it ends. Because
		// pause keeps the position, the next start resumes from there.
		dance_sound.setLooping(true);

		drink_sound = MediaPlayer.create(this, R.raw.drinkmilk);
		drink_sound.setLooping(true);

		babywalk_sound = MediaPlayer.create(this, R.raw.babywalk);
		babywalk_sound.setLooping(true);

		sleep_sound = MediaPlayer.create(this, R.raw.sleeping);
		sleep_sound.setLooping(true);

		btlstart.setVisibility(View.GONE);
		bottlestart = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.bottlemovestart);
		bottleend = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.bottlemovestop);
		babyrunanim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.babywalk);
		bottlestart.setAnimationListener(this);
		bottleend.setAnimationListener(this);
		babyrunanim.setAnimationListener(this);
		streamVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		streamVolume /= mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		bath_sound = MediaPlayer.create(this, R.raw.shower1);
		// Shower sound plays at a fifth of the player's own volume on both channels.
		bath_sound.setVolume(0.2f, 0.2f);
		bath_sound.setLooping(true);

		dancefloor = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.dancelight);

		// A shake runs only while the baby is idle. cancelAll then clears babytouch, so further
		// shakes are ignored until ActivateAll runs after the 15 s dance. During the dance the
		// baby is drawn larger, at ht/1.4 by wt/1.7.
		mSensorListener
				.setOnShakeListener(new ShakeEventListener.OnShakeListener() {
					@Override
					public void onShake() {
						if (babytouch) {
							babyanimation.stop();
							soundPool.stop(mVoiceStream);
							soundPool.stop(mLaughStream);
							soundPool.stop(mCryStream);
							cancelAll();
							milkprogress--;
							bathprogress--;
							baby.getLayoutParams().height = (int) (ht / 1.4f);
							baby.getLayoutParams().width = (int) (wt / 1.7f);
							dancelight.setVisibility(View.VISIBLE);
							dancelight.startAnimation(dancefloor);
							baby.setBackgroundResource(R.drawable.babydance);
							babydanceanim = (AnimationDrawable) baby
									.getBackground();
							babydanceanim.setCallback(baby);
							babydanceanim.setVisible(true, true);
							babydanceanim.start();
							dance_sound.start();
							final Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									babydanceanim.stop();
									dancelight.clearAnimation();
									dancelight.setVisibility(View.GONE);
									baby.getLayoutParams().height = (int) (ht / 1.6f);
									baby.getLayoutParams().width = (int) (wt / 2.0f);
									baby.setBackgroundResource(R.drawable.babyframeanimation);
									babyanimation = (AnimationDrawable) baby
											.getBackground();
									babyanimation.start();
									dance_sound.pause();
									ActivateAll();
								}
							}, 15000);
						}
					}
				});

		milk.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// cancelAll disables every button, so milk is re-enabled at once; a disabled
					// button never enters the pressed state that progressRunnable polls.
					cancelAll();
					milk.setEnabled(true);
					progressBar.setProgress(milkprogress);
					btlstart.setVisibility(View.VISIBLE);
					btlstart.setImageResource(R.drawable.btl);
					btlstart.startAnimation(bottlestart);
					// Starts the polling loop that raises milkprogress while the button stays
					// pressed. The bottle's end callback then switches the baby to drinking and
					// starts drink_sound.
					v.post(progressRunnable);
					bathprogress--;
				}

				else if (event.getAction() == MotionEvent.ACTION_UP) {
					// The bottle slides back; once bottleend finishes, its end callback hides the
					// bar and restores the idle baby.
					btlstart.setVisibility(View.VISIBLE);
					btlstart.startAnimation(bottleend);
					// Released before the bottle arrived, drink_sound never started.
					pauseIfPlaying(drink_sound);
					ActivateAll();
				}
				// Returning false lets the Button's own handling set its pressed state;
				// progressRunnable polls isPressed(), so consuming the event here would stop milk
				// progress from growing.
				return false;
			}
		});

		bath.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Unlike the milk listener, these steps run for every event of the press, moves
				// included. Each event lowers milkprogress by 10 and calls bath_sound.start(),
				// which has no effect while the track is already playing.
				cancelAll();
				bath.setEnabled(true);
				baby.clearAnimation();
				streamVolume = mAudioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				streamVolume /= mAudioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				milkprogress = milkprogress - 10;
				bath_sound.start();
				baby.setVisibility(View.GONE);
				babybath.setVisibility(View.VISIBLE);
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// The main scene is hidden and the bath scene shown while the button is held.
					mainlayout.setVisibility(View.GONE);
					bg_bath.setVisibility(View.VISIBLE);
					babybathanimation.start();
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(bathprogress);
					v.post(progressRunnable);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					babybathanimation.stop();
					baby.setBackgroundResource(R.drawable.babyframeanimation);
					babyanimation = (AnimationDrawable) baby.getBackground();
					babyanimation.start();
					baby.setVisibility(View.VISIBLE);
					babybath.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
					mainlayout.setVisibility(View.VISIBLE);
					bg_bath.setVisibility(View.GONE);
					bath_sound.pause();
					ActivateAll();
				}
				// False keeps the default Button handling, which sets the pressed state that
				// progressRunnable polls.
				return false;
			}
		});

		// The saved name is shown only after the dialog has stored it with the "entered" marker.
		// The dialog opens until the "opendialog" key exists, and its OK button writes that key.
		preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences.getString("name_entered", "").equals(
				"entered")) {
			name.setText(preferences.getString("Babyname", ""));
		}
		if (!preferences.contains("opendialog")) {
			showdialog();
		}

		outputFile = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/talkingbaby.3gpp";// writing to sdcard
		speakerblink = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.speakerblink);

		babybath.setBackgroundResource(R.drawable.babybath);
		// Set up here, after the bath listener is attached, but no touch can reach that listener
		// until onCreate returns, so babybathanimation is ready by then.
		babybathanimation = (AnimationDrawable) babybath.getBackground();

		baby.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Taps in the lower two-thirds of the view make the baby laugh, taps in the top
				// third make it cry. For a view 900 px tall, y = 300 or more laughs and y = 120
				// cries.
				int y = (int) event.getY();
				milkprogress--;
				bathprogress = bathprogress - 5;
				// Blocks shake dancing until the 6 s reset below sets babytouch back.
				babytouch = false;
				streamVolume = mAudioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				streamVolume /= mAudioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				soundPool.stop(mVoiceStream);
				soundPool.stop(mLaughStream);
				soundPool.stop(mCryStream);
				random = new Random();
				// nextInt(20) + 10 gives 10 to 29, so at least 16 holds for 14 of 20 values (70%),
				// and only while milkprogress is 30 or less.
				if (random.nextInt(20) + 10 >= 16 && milkprogress <= 30) {
					showCustomAlert("I want     milk.");
				}

				int babytop = baby.getTop();
				int babybottom = baby.getBottom();
				// Each tap posts its own reset, so quick repeated taps each end their clip 6 s
				// after that tap.
				final Handler handler = new Handler();
				// Resets cry or laugh after 6 s. It checks handle_thread, so if another action
				// began meanwhile it only clears the drops and keeps that action's animation and
				// its hold on shakes.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						soundPool.stop(mLaughStream);
						soundPool.stop(mCryStream);
						crydrop1.clearAnimation();
						crydrop2.clearAnimation();
						crydrop3.clearAnimation();
						crydrop4.clearAnimation();
						crydrop1.setVisibility(View.GONE);
						crydrop2.setVisibility(View.GONE);
						crydrop3.setVisibility(View.GONE);
						crydrop4.setVisibility(View.GONE);
						if (handle_thread) {
							babytouch = true;
							baby.setBackgroundResource(R.drawable.babyframeanimation);
							babyanimation = (AnimationDrawable) baby
									.getBackground();
							babyanimation.start();
							random = new Random();
							// With chance in 10 to 29, the dance hint shows for 10 to 12 (15%) and
							// the play hint for 18 to 29 (60%); other values show nothing.
							int chance = random.nextInt(20) + 10;
							if (chance <= 12) {
								showCustomAlert("Shake the phone to dance.");
							}
							if (chance > 17) {
								showCustomAlert("I want to play.");
							}
						}
					}
				}, 6000);

				if ((babybottom - babytop) / 3.0f <= y) {
					babyanimation.stop();
					crydrop1.clearAnimation();
					crydrop2.clearAnimation();
					crydrop3.clearAnimation();
					crydrop4.clearAnimation();
					crydrop1.setVisibility(View.GONE);
					crydrop2.setVisibility(View.GONE);
					crydrop3.setVisibility(View.GONE);
					crydrop4.setVisibility(View.GONE);

					// The previous cry drops are cleared first so a laugh right after a cry shows
					// no tears.
					mLaughStream = soundPool.play(soundsMap.get(SOUND_LAUGH),
							streamVolume, streamVolume, 1, 0, 1f); // play baby
																	// laughing.
					baby.setBackgroundResource(R.drawable.babysmile);
					babysmileanim = (AnimationDrawable) baby.getBackground();
					babysmileanim.setCallback(baby);
					babysmileanim.setVisible(true, true);
					babysmileanim.start(); // animation of baby
				} else {
					babyanimation.stop();
					mCryStream = soundPool.play(soundsMap.get(SOUND_CRY),
							streamVolume, streamVolume, 1, 0, 1f); // play baby
																	// crying.
					baby.setBackgroundResource(R.drawable.cry);
					crydrop1.setVisibility(View.VISIBLE);
					crydrop1.startAnimation(cryanimright);
					crydrop2.setVisibility(View.VISIBLE);
					crydrop2.startAnimation(cryanimleft);
					crydrop3.setVisibility(View.VISIBLE);
					crydrop3.startAnimation(cryanimleft2);
					crydrop4.setVisibility(View.VISIBLE);
					crydrop4.startAnimation(cryanimright2);

				}
				// Not consumed, so the rest of the gesture (moves, release) does not reach this
				// listener and a drag counts as one touch.
				return false;
			}
		});
	}

	public void start(View view) {
		// Starts a microphone recording to outputFile. MediaRecorder accepts its settings only in
		// this order: source, output format, encoder, file, prepare, start. Any exception is only
		// printed. babytouch is cleared so shakes cannot start a dance while recording.
		try {
			if (myPlayer != null) {
				myPlayer.stop();
				myPlayer.release();
				myPlayer = null;
			}
			myRecorder = new MediaRecorder();
			myRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			myRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			myRecorder.setOutputFile(outputFile);
			myRecorder.prepare();
			myRecorder.start();
			babytouch = false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void stop(View view) {
		try {
			// Stops and frees the recorder and switches the UI back to the record button. When no
			// recorder exists or stop() fails, the exception is caught here, and the finally block
			// still frees any recorder that remains.
			myRecorder.stop();
			myRecorder.release();
			myRecorder = null;
			babytouch = true;
			milkprogress--;
			bathprogress--;
			playmusic.setEnabled(false);
			record.setEnabled(true);
			record.setVisibility(View.VISIBLE);
			playmusic.setVisibility(View.GONE);
			speak.clearAnimation();
			speak.setVisibility(View.GONE);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			// A failed stop() still frees the microphone.
			if (myRecorder != null) {
				myRecorder.release();
				myRecorder = null;
			}
		}
	}

	/**
	 * Plays the last recording back as the baby's voice. A temporary MediaPlayer measures its
	 * length in milliseconds, and the file is then reloaded into SoundPool and played at rate
	 * 1.54. If the file cannot be opened, MediaPlayer.create returns null, getDuration throws, and
	 * the catch below skips the rest of the method.
	 */
	public void play(View view) {
		try {
			outputFile = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/talkingbaby.3gpp";

			MediaPlayer mp = MediaPlayer.create(this, Uri.parse(outputFile));
			record_duration = mp.getDuration();
			mp.release();

			// The last recording's sample is freed before the new one is loaded.
			if (soundsMap.containsKey(SOUND_VOICE)) {
				soundPool.unload(soundsMap.get(SOUND_VOICE));
			}
			// load() returns at once and the file loads in the background; the recording is
			// played when its load completes.
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool pool, int sampleId, int status) {
					// Status 0 means the load succeeded. Matching the id ensures only the sample
					// just loaded is played. The listener is replaced on every call.
					if (status == 0 && sampleId == soundsMap.get(SOUND_VOICE)) {
						mVoiceStream = soundPool.play(sampleId, streamVolume,
								streamVolume, 1, 0, 1.54f); // play recorded voice
					}
				}
			});
			soundsMap.put(SOUND_VOICE,
					soundPool.load(outputFile, 1));

			babytouch = true;
			milkprogress--;
			bathprogress--;
			// babylisten is the listening animation set by the record click, which always precedes
			// this call.
			babylisten.stop();
			baby.clearAnimation();
			baby.setBackgroundResource(R.drawable.babytalk);
			babytalk = (AnimationDrawable) baby.getBackground();
			babytalk.start();
			final Handler handler = new Handler();
			// The talking animation ends 800 ms before the recording's measured length, for
			// example 14200 ms for a 15000 ms recording. It returns to idle only if no other
			// action took over.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					babytalk.stop(); // stop baby talking
					if (handle_thread) {
						baby.setBackgroundResource(R.drawable.babyframeanimation);
						babyanimation = (AnimationDrawable) baby
								.getBackground();
						babyanimation.start();
					}
				}
			}, record_duration - 800);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Asks for the baby's name in a dialog that cannot be cancelled, so it closes only through OK.
	 * The field is prefilled with "Baby". OK stores the name with the two marker keys using
	 * commit(), which writes at once, and then shows the name that was stored.
	 */
	public void showdialog() {
		final Dialog dialog = new Dialog(BabyActivity.this);
		dialog.setContentView(R.layout.customdialog);
		dialog.setTitle("Talking Baby");
		dialog.setCancelable(false);
		EditText edittext = (EditText) dialog.findViewById(R.id.editText1);
		edittext.setText("Baby");
		Button ok = (Button) dialog.findViewById(R.id.btn_yes);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("Babyname",
						((EditText) dialog.findViewById(R.id.editText1))
								.getText().toString());
				editor.putBoolean("opendialog", false);
				editor.putString("name_entered", "entered");
				editor.commit();
				name.setText(preferences.getString("Babyname", ""));

				dialog.cancel();
			}
		});

		dialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onClick(final View v) {
		// Volume is refreshed on every click so the clips started by this action follow the
		// current setting.
		streamVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		streamVolume /= mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		switch (v.getId()) {
		case R.id.record:
			cancelAll();
			babyanimation.stop();
			baby.clearAnimation();
			baby.setBackgroundResource(R.drawable.babylisten);
			babylisten = (AnimationDrawable) baby.getBackground();
			babylisten.start();
			speak.setVisibility(View.VISIBLE);
			record.setEnabled(false);
			playmusic.setEnabled(true);
			record.setVisibility(View.GONE);
			playmusic.setVisibility(View.VISIBLE);
			speak.startAnimation(speakerblink);
			start(v);
			// TimerTask runs on a background thread, so the work is posted to the UI thread. If
			// the play button is not pressed within 15 s, this stops the recording and plays it
			// back.
			record_timer = new Timer();
			record_timer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ActivateAll();
							stop(v);
							play(v);
						}
					});
				}
			}, 15000);
			break;

		case R.id.playmusic:
			speak.setVisibility(View.INVISIBLE);
			record.setVisibility(View.VISIBLE);
			record.setEnabled(true);
			playmusic.setEnabled(false);
			playmusic.setVisibility(View.GONE);
			stop(v);
			// Cancelling the timer keeps the automatic stop and play from running a second time
			// for this recording.
			record_timer.cancel();
			play(v);
			ActivateAll();
			random = new Random();
			// Values 12 to 29 pass, 18 of 20 (90%), and only when milkprogress is 0 or less.
			if (random.nextInt(20) + 10 >= 12 && milkprogress <= 0) {
				showCustomAlert("I want     milk.");
			}
			break;

		case R.id.fun:
			// Starts the ball sequence. ballanim's start hides the baby and plays the fall clip,
			// and its end runs the walking figure with the run clip. babyrunanim's end then shows
			// the baby running and bounces the ball, and the end of that bounce restores the idle
			// baby.
			cancelAll();
			speak.setVisibility(View.INVISIBLE);
			fun.setEnabled(true);
			ball.setVisibility(View.VISIBLE);
			babytouch = false;
			ball.startAnimation(ballanim);
			// Tells the end of babyrunanim to continue into the ball bounce.
			play = true;
			random = new Random();
			if (random.nextInt(20) + 10 >= 16 && milkprogress <= 0) {
				showCustomAlert("I want     milk.");
			}
			break;

		case R.id.babyname:
			// Clears every stored preference, including the name and the dialog marker, then asks
			// for a name again.
			SharedPreferences.Editor editor = preferences.edit();
			editor.clear();
			editor.commit();
			showdialog();
			break;
		case R.id.walk:
			cancelAll();
			walk.setEnabled(true);
			babywalk_sound.start();
			babywalkstart.setVisibility(View.VISIBLE);
			baby.setVisibility(View.GONE);
			babywalkstart.setBackgroundResource(R.drawable.babyrun);
			babyfunrun = (AnimationDrawable) babywalkstart.getBackground();
			// With play false, the end of babyrunanim only restores the idle baby and re-enables
			// the buttons.
			play = false;
			babyfunrun.start();
			babywalkstart.startAnimation(babyrunanim);
			random = new Random();
			int chance = random.nextInt(20) + 10;
			// chance runs from 10 to 29. The bath hint shows for 15 to 29 (75%) when bathprogress
			// is 0 or less, and the sleep hint for 10 to 14 (25%).
			if (chance >= 15 && bathprogress <= 0) {
				showCustomAlert("I want to take bath.");
			}
			if (chance < 15) {
				showCustomAlert("I want to sleep.");
			}
			break;

		case R.id.sleep:
			speak.setVisibility(View.INVISIBLE);
			// From API 23 on, writing the system brightness needs the user's grant. Without it,
			// the settings screen for this package is opened instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (Settings.System.canWrite(this)) {
					Settings.System.putInt(cResolver,
							Settings.System.SCREEN_BRIGHTNESS, brightness);
				} else {
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + this.getPackageName()));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					this.startActivity(intent);
				}
			}
			final WindowManager.LayoutParams layoutpars = window
					.getAttributes();
			// First press dims the window to 0.2 and shows the sleeping baby. sleep is re-enabled
			// after cancelAll so a second press can wake it.
			if (!sleepmode) {
				cancelAll();
				sleep_sound.start();
				sleep.setEnabled(true);
				babyanimation.stop();
				baby.getLayoutParams().height = (int) (ht - ht / 1.70f);
				baby.getLayoutParams().width = wt;
				baby.setBackgroundResource(R.drawable.babysleep);
				babysleep = (AnimationDrawable) baby.getBackground();
				babysleep.start();
				layoutpars.screenBrightness = 0.2f;
				sleepmode = true;
			}

			else if (sleepmode) {
				// System brightness runs from 0 to 255, so a saved value of 128 restores the
				// window to about 0.50.
				layoutpars.screenBrightness = brightness / 255f;
				sleepmode = false;
				sleep_sound.pause();
				babysleep.stop();
				baby.getLayoutParams().height = (int) (ht / 1.6f);
				baby.getLayoutParams().width = (int) (wt / 2.0f);
				baby.setBackgroundResource(R.drawable.babyframeanimation);
				babyanimation = (AnimationDrawable) baby.getBackground();
				babyanimation.start();
				ActivateAll();
				random = new Random();
				// Values 14 to 29 pass, 16 of 20 (80%).
				if (random.nextInt(20) + 10 >= 14) {
					showCustomAlert("I want to dance.");
				}
			}
			// Applies the brightness from whichever branch ran; the window attribute only affects
			// this activity's window.
			window.setAttributes(layoutpars);
			break;
		default:
			break;
		}
	}

	/**
	 * Polling loop started on a press. While bath is held it adds 1 every 250 ms, and while milk
	 * is held 1 every 350 ms, so holding milk for 3.5 s adds about 10. It stops re-posting once
	 * neither button reports pressed.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (bath.isPressed()) {
				bathprogress++;
				progressBar.setProgress(bathprogress);
				bath.postDelayed(progressRunnable, 250);
			}
			if (milk.isPressed()) {
				milkprogress++;
				progressBar.setProgress(milkprogress);
				milk.postDelayed(progressRunnable, 350);
			}
		}
	};

	@Override
	public void onAnimationEnd(Animation animation) {
		// The bottle has reached the baby, so drinking starts only now.
		if (animation == bottlestart) {
			btlstart.setVisibility(View.GONE);
			babyanimation.stop();
			baby.setBackgroundResource(R.drawable.babydrinkanim);
			babydrinkanim = (AnimationDrawable) baby.getBackground();
			babydrinkanim.start();
			drink_sound.start();
		}
		// The ball has fallen; the walking figure now runs toward it with the run clip.
		if (animation == ballanim) {
			babywalkstart.setBackgroundResource(R.drawable.babyrun);
			babyfunrun = (AnimationDrawable) babywalkstart.getBackground();
			babyfunrun.start();
			soundPool.stop(mFallStream);
			mRunStream = soundPool.play(soundsMap.get(SOUND_RUN), streamVolume,
					streamVolume, 1, 0, 1f);
			babywalkstart.startAnimation(babyrunanim);
		}
		// The kick bounce is over, so the baby returns to its resting size and every control is
		// enabled again.
		if (animation == ballbounceafter) {
			ball.setVisibility(View.GONE);
			baby.getLayoutParams().height = (int) (ht / 1.6f);
			baby.getLayoutParams().width = (int) (wt / 2.0f);
			baby.setBackgroundResource(R.drawable.babyframeanimation);
			babyanimation = (AnimationDrawable) baby.getBackground();
			babyanimation.start();
			soundPool.stop(mKickStream);
			ActivateAll();
		}
		if (animation == bottleend) {
			progressBar.setVisibility(View.GONE);
			btlstart.setVisibility(View.GONE);
			baby.setBackgroundResource(R.drawable.babyframeanimation);
			babyanimation = (AnimationDrawable) baby.getBackground();
			babyanimation.start();
		}

		// The same run animation ends both the walk and the ball sequence; play selects which
		// branch runs.
		if (animation == babyrunanim) {
			if (!play) {
				babyfunrun.stop();
				babyanimation.start();
				babywalkstart.setVisibility(View.GONE);
				baby.setVisibility(View.VISIBLE);
				babywalk_sound.pause();
				ActivateAll();
			}
			if (play) {
				babyfunrun.stop();
				babywalkstart.setVisibility(View.GONE);
				baby.setBackgroundResource(R.drawable.babyrun);
				baby.getLayoutParams().height = (int) (ht / 1.5f);
				baby.getLayoutParams().width = (int) (wt / 1.5f);
				babyfunrun2 = (AnimationDrawable) baby.getBackground();
				babyfunrun2.start();
				baby.setVisibility(View.VISIBLE);
				ball.startAnimation(ballbounceafter);
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {
		// The bar is shown for both bottle movements; bottleend's end callback hides it again.
		if (animation == bottlestart) {
			progressBar.setVisibility(View.VISIBLE);
		}
		if (animation == bottleend) {
			progressBar.setVisibility(View.VISIBLE);
		}
		// The walking figure replaces the baby while the ball falls.
		if (animation == ballanim) {
			babywalkstart.clearAnimation();
			babywalkstart.setBackgroundResource(R.drawable.walk11);
			babywalkstart.setVisibility(View.VISIBLE);
			baby.setVisibility(View.INVISIBLE);
			mFallStream = soundPool.play(soundsMap.get(SOUND_FALL), streamVolume,
					streamVolume, 1, 0, 1f);
		}
		if (animation == ballbounceafter) {
			soundPool.stop(mRunStream);
			mKickStream = soundPool.play(soundsMap.get(SOUND_KICK), streamVolume,
					streamVolume, 1, 0, 1f);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The accelerometer is read only while the activity is in the foreground; onPause removes
		// the listener.
		mSensorManager.registerListener(mSensorListener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		// Stops every clip and pauses the looped tracks so nothing keeps playing in the
		// background.
		mSensorManager.unregisterListener(mSensorListener);
		soundPool.stop(mVoiceStream);
		soundPool.stop(mLaughStream);
		soundPool.stop(mCryStream);
		soundPool.stop(mKickStream);
		soundPool.stop(mFallStream);
		soundPool.stop(mRunStream);
		pauseIfPlaying(bath_sound);
		pauseIfPlaying(dance_sound);
		pauseIfPlaying(babywalk_sound);
		pauseIfPlaying(sleep_sound);
		pauseIfPlaying(drink_sound);
		super.onPause();
	}

	/**
	 * pause() on a player that never started puts it in its error state, where it plays no more,
	 * so only a playing player is paused.
	 */
	private void pauseIfPlaying(MediaPlayer player) {
		if (player.isPlaying()) {
			player.pause();
		}
	}

	/**
	 * Puts the screen into a busy state before an action. It stops clips and cry drops, disables
	 * every button and the baby, and clears babytouch and handle_thread. The caller re-enables the
	 * one button it still needs. Negative counters are clamped to 0 here.
	 */
	public void cancelAll() {
		babyanimation.stop();
		soundPool.stop(mVoiceStream);
		soundPool.stop(mLaughStream);
		soundPool.stop(mCryStream);
		soundPool.stop(mKickStream);
		soundPool.stop(mFallStream);
		soundPool.stop(mRunStream);
		crydrop1.setVisibility(View.GONE);
		crydrop2.setVisibility(View.GONE);
		crydrop3.setVisibility(View.GONE);
		crydrop4.setVisibility(View.GONE);
		crydrop1.clearAnimation();
		crydrop2.clearAnimation();
		crydrop3.clearAnimation();
		crydrop4.clearAnimation();
		record.setEnabled(false);
		playmusic.setEnabled(false);
		bath.setEnabled(false);
		fun.setEnabled(false);
		milk.setEnabled(false);
		sleep.setEnabled(false);
		walk.setEnabled(false);
		handle_thread = false;
		babytouch = false;
		baby.setEnabled(false);
		if (milkprogress < 0) {
			milkprogress = 0;
		}
		if (bathprogress < 0) {
			bathprogress = 0;
		}
	}

	/**
	 * Ends a busy state by restarting the idle animation and enabling all buttons, the name and
	 * the baby. It also sets both flags so shakes and the delayed resets work again.
	 */
	public void ActivateAll() {
		babyanimation.start();
		record.setEnabled(true);
		playmusic.setEnabled(true);
		bath.setEnabled(true);
		fun.setEnabled(true);
		milk.setEnabled(true);
		sleep.setEnabled(true);
		walk.setEnabled(true);
		babytouch = true;
		handle_thread = true;
		name.setEnabled(true);
		baby.setEnabled(true);
	}

	/**
	 * Returns the length in milliseconds of a raw resource by opening a MediaPlayer for it.
	 */
	public int getSoundDuration(int resid) {
		MediaPlayer mp = MediaPlayer.create(BabyActivity.this, resid);
		return mp.getDuration();
	}

	/**
	 * Shows a hint as a toast near the top, 50 px down, with the custom layout. The text size is
	 * about 3.8% of the width, for example 41 for 1080 px.
	 */
	public void showCustomAlert(String babymsg) {
		View layout = getLayoutInflater().inflate(R.layout.toast, null);
		TextView msgText = (TextView) layout.findViewById(R.id.toast_msg);
		msgText.setText(babymsg);
		toast_font = Typeface.createFromAsset(getAssets(), "ANUDI___.ttf");
		msgText.setTypeface(toast_font);
		msgText.setTextColor(Color.WHITE);
		msgText.setTextSize(wt - (wt / 1.04f));
		Toast toast = new Toast(getApplicationContext());
		toast.setView(layout);
		toast.setGravity(Gravity.TOP, 0, 50);
		toast.setDuration(500);
		toast.show();
	}

	@Override
	public void onBackPressed() {
		// Stops every clip and track before the activity finishes.
		soundPool.stop(mVoiceStream);
		soundPool.stop(mLaughStream);
		soundPool.stop(mCryStream);
		soundPool.stop(mKickStream);
		soundPool.stop(mFallStream);
		soundPool.stop(mRunStream);
		bath_sound.stop();
		dance_sound.stop();
		babywalk_sound.stop();
		sleep_sound.stop();
		drink_sound.stop();
		finish();
		super.onBackPressed();
	}

}
