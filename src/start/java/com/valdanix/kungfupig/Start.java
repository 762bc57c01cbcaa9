/*
 * Runs under Robolectric: it registers a sensor with StandInSensor, resolves the package's launch
 * intent to its activity class and takes that activity through setup. It then walks the decor view
 * tree and prints every visible, non-empty text. Last, it draws the decor view into a bitmap and
 * saves it as a PNG.
 */
package com.valdanix.kungfupig;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanix.kungfupig.sensor.StandInSensor;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app on its host, Robolectric, as the launcher would (with a stand-in sensor in range),
 * prints the texts on the screen and writes a screenshot to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StandInSensor.on(app).add("KFP Sensor", "AA:BB:CC:DD:EE:01");
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity class comes from the manifest's launch intent rather than being named here,
		// so the run follows whichever activity is marked as the launcher.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		View screen = activity.getWindow().getDecorView();
		System.out.println("Started " + launcher.getSimpleName() + ":");
		printTexts(screen);

		// The bitmap uses the decor view's laid-out size, which setup() has produced; a zero width
		// or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/screens/start.png");
		// The result of mkdirs is ignored, so a failure to create the folder only shows when the
		// output stream fails to open.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static void printTexts(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
