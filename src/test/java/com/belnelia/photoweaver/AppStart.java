/*
 * Starts the stub server and points NetworkTool.SERVER at it. It then asks the package manager
 * which activity answers MAIN/LAUNCHER for this package and builds that activity through create,
 * start and resume. Once the main looper has been idled, the decor view is drawn into an ARGB
 * bitmap of its own size and saved as a PNG. The finally block stops the server whether or not any
 * step throws.
 */
package com.belnelia.photoweaver;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.belnelia.photoweaver.tool.NetworkTool;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.AppServer;

/**
 * The start (README): runs the app in Robolectric with the replacement server beside it, opens the
 * launcher activity that the manifest names and writes its screen to target/start.png.
 * Run it with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The port comes from the port system property, 8080 when it is unset.
		AppServer server = AppServer.start(Integer.getInteger("port", 8080), new File("stubs/server/data"));
		NetworkTool.SERVER = server.url();
		try {
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
					.queryIntentActivities(main, 0);
			// The first match is taken; its class name is loaded and narrowed to an Activity
			// subclass so Robolectric can build it.
			Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(launcher).setup().get();
			// Idling runs the work posted during setup, so the picture shows the screen after
			// those tasks have run.
			ShadowLooper.idleMainLooper();
			View screen = activity.getWindow().getDecorView();
			Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(picture));
			File out = new File("target/start.png");
			FileOutputStream stream = new FileOutputStream(out);
			picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
			stream.close();
			System.out.println("The launcher's screen: " + out.getAbsolutePath());
		} finally {
			server.stop();
		}
	}
}
