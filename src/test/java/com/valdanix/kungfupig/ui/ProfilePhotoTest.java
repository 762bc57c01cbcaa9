/*
 * Follows a profile picture from its source to the saved files. The test plays both the camera or
 * gallery app and the crop app by writing a picture to the Uri each intent asks for, then hands
 * the result back to the profile screen. Each result makes the screen start the next step, camera
 * or gallery and then crop, and after the crop the background and profile images must change. A
 * third test checks how ImageUtil fits a wide picture into a square and which folder Utils chooses
 * for profile pictures.
 */
package com.valdanix.kungfupig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.valdanix.kungfupig.AppTest;
import com.valdanix.kungfupig.ImageUtil;
import com.valdanix.kungfupig.R;
import com.valdanix.kungfupig.Utils;
import com.valdanix.kungfupig.db.KungfuModel;
import com.valdanix.kungfupig.ui.data.UserData;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** A camera or gallery picture, cropped, becomes the blurred background and a rounded profile image. */
public class ProfilePhotoTest extends AppTest {

	@Test
	public void cameraPictureIsCroppedBlurredRoundedAndSaved() throws Exception {
		addCurrentUser("kim@example.com", "Kim", "Male", "Novice");
		UserData lee = addUser("lee@example.com", "Lee", "Female", "Amateur");
		ProfileActivity p = start(ProfileActivity.class, intent(ProfileActivity.class).putExtra("showmenu", false).putExtra("user", lee));
		click(p, R.id.btnCamera);
		// Item 0 of the picture-source list starts the camera, and item 1 starts the gallery.
		chooseItem(0);
		Intent camera = nextStarted(p);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		picture(shot);
		shadowOf(p).receiveResult(camera, Activity.RESULT_OK, new Intent());
		Intent crop = nextStarted(p);
		assertEquals(shot, crop.getData());
		// MediaStore.EXTRA_OUTPUT is the string "output", so both crop checks read the same extra.
		picture((Uri) crop.getParcelableExtra("output"));
		shadowOf(p).receiveResult(crop, Activity.RESULT_OK, new Intent());
		applied(p);
		// Leaving through the top-left button saves both pictures under the profile folder of the
		// app's files directory.
		click(p, R.id.btnMenu);
		UserData u = KungfuModel.getUser(app, lee.email);
		File dir = new File(app.getFilesDir(), "profile");
		assertEquals(dir, new File(u.backProfile).getParentFile());
		assertEquals(dir, new File(u.profile).getParentFile());
		Bitmap round = BitmapFactory.decodeFile(u.profile);
		// The saved round image must be clear in its corner and opaque in its centre.
		assertEquals(0, Color.alpha(round.getPixel(0, 0)));
		assertEquals(255, Color.alpha(round.getPixel(round.getWidth() / 2, round.getHeight() / 2)));
	}

	@Test
	public void galleryPictureIsCroppedToo() throws Exception {
		ProfileActivity p = start(ProfileActivity.class, intent(ProfileActivity.class).putExtra("showmenu", false));
		click(p, R.id.img_profile);
		chooseItem(1);
		Intent gallery = nextStarted(p);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		Uri picked = Uri.fromFile(new File(app.getCacheDir(), "picked.jpg"));
		picture(picked);
		shadowOf(p).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = nextStarted(p);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());
		picture((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// This crop app only writes the file and returns no intent.
		shadowOf(p).receiveResult(crop, Activity.RESULT_OK, null);
		applied(p);
	}

	@Test
	public void imageHelpersTrimAWiderPictureAndKeepTheProfileFolder() {
		// 400x100: red, then green from column 150 to 249, then blue; fitted on a 50x50 mask only green is left.
		Bitmap wide = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 400; x++)
			for (int y = 0; y < 100; y++)
				wide.setPixel(x, y, x < 150 ? Color.RED : x < 250 ? Color.GREEN : Color.BLUE);
		Bitmap mask = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
		mask.eraseColor(Color.BLACK);
		ImageView view = new ImageView(app);
		view.layout(0, 0, 50, 50);
		ColorDrawable back = new ColorDrawable(Color.BLACK);
		back.setBounds(0, 0, 50, 50);
		view.setBackground(back);
		// Both overloads are checked, one sized by a 50x50 mask and one by the view's 50x50
		// background bounds. Scaling 100 rows to 50 halves the width to 200, and the centre 50
		// columns, 75 to 124, come from source columns 150 to 249.
		for (Bitmap fitted : new Bitmap[] {ImageUtil.getSRC_InImage(wide, mask), ImageUtil.getSRC_InImage(wide, view)}) {
			assertEquals(Color.GREEN, fitted.getPixel(0, 25));
			assertEquals(Color.GREEN, fitted.getPixel(49, 25));
		}

		File dir = new File(Utils.createProfileImgUri(app).getPath()).getParentFile();
		// Profile picture Uris point into a folder named after the app in external storage.
		assertEquals(new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name)), dir);
	}

	/** The background shows the picture blurred (its black/white edge turned grey) at 80 %. */
	private static void applied(ProfileActivity p) {
		ImageView back = (ImageView) p.findViewById(R.id.img_back_profile);
		Bitmap shown = ((BitmapDrawable) back.getDrawable()).getBitmap();
		// The centre column, width / 2, sits on the picture's black/white boundary, so a red value
		// between 20 and 235 shows that the blur has mixed the two.
		int edge = Color.red(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
		assertTrue(edge > 20 && edge < 235);
		assertEquals(0.8f, back.getAlpha(), 0.001f);
		// The profile image must no longer come from the camera icon resource.
		assertNotEquals(R.drawable.icon_camera01, shadowOf(((ImageView) p.findViewById(R.id.img_profile)).getDrawable()).getCreatedFromResId());
	}

	/** Writes what the camera or crop app would: a picture, black on the left half, white on the right. */
	private static void picture(Uri uri) throws Exception {
		Bitmap b = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		for (int x = 0; x < 60; x++)
			for (int y = 0; y < 120; y++)
				b.setPixel(x, y, Color.BLACK);
		File f = new File(uri.getPath());
		// The folder of the Uri may not exist yet, so it is created before writing.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
