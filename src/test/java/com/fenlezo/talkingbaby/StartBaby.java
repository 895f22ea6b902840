/*
 * Launches BabyActivity from the package's launcher intent after Phone.install(), as the tests do.
 * It prints the launched class, the name label and whether the name dialog is showing. It then
 * draws the whole window into a bitmap and writes it as a PNG; NATIVE graphics mode is what makes
 * that drawing produce real pixels.
 */
package com.fenlezo.talkingbaby;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;
import device.Phone;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not a test: launches the app the way Android does, on the phone stand-in, prints
 * what the screen shows and saves a picture of the window to target/baby.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartBaby {
	@Test
	public void start() throws Exception {
		Phone.install();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName());
		BabyActivity activity = Robolectric.buildActivity(BabyActivity.class, launch).setup()
				.get();
		TextView name = activity.findViewById(R.id.babyname);
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("Launched: " + launch.getComponent().getClassName());
		System.out.println("Name label: \"" + name.getText() + "\"");
		System.out.println("Name dialog up: " + (dialog != null && dialog.isShowing()));

		View window = activity.getWindow().getDecorView();
		// The bitmap takes the laid-out decor view's size; ARGB_8888 keeps full colour and alpha.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
				Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// The path is relative to the working directory, so target must already exist or opening
		// the stream fails. PNG is lossless and ignores the quality value 100.
		File file = new File("target/baby.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the window: " + file.getAbsolutePath());
	}
}
