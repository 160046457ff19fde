package com.bramevia.uuttools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UShareUtil {

	/**
	 * The activity's window as drawn now.
	 */
	public static Bitmap takeScreenShot(Activity activity) {
		View view = activity.getWindow().getDecorView();
		// The view must be laid out; a width or height of 0 makes createBitmap throw
		// IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Writes bitmap as a PNG file in dir, made when missing.
	 *
	 * @return the file's path, null when it could not be written
	 */
	public static String savePic(Bitmap bitmap, String dir) {
		File dirFile = new File(dir);
		dirFile.mkdirs();
		// The name is stamped to the second, so two saves within one second write the same file.
		File picFile = new File(dirFile, "Screenshot_"
				+ UDateFormat.systemTimeMillis2Date("yyyyMMdd-HHmmss") + ".png");
		try {
			FileOutputStream out = new FileOutputStream(picFile);
			// PNG is lossless and ignores the quality of 100.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return picFile.getPath();
	}

	/**
	 * Starts a chooser to send the PNG at path.
	 */
	public static void share(String path, Activity activity) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/png");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		// A null title gives the chooser the system's default.
		activity.startActivity(Intent.createChooser(intent, null));
	}
}
