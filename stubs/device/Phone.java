/*
 * Device stand-in, not the app's code: what a phone gives that Robolectric's default device lacks.
 * Media lengths (every source MediaPlayer opens, raw sounds and the recording alike, lasts
 * LENGTH_MS), an accelerometer, and the system's screen brightness setting. Call install() before
 * the activity starts.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSensor;

public final class Phone {
	public static final int LENGTH_MS = 2000;
	public static final int BRIGHTNESS = 128;

	private Phone() {
	}

	public static void install() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(LENGTH_MS, 0));
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
				BRIGHTNESS);
	}
}
