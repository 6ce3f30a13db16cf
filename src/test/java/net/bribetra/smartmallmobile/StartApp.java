/*
 * Starts the stub mall and push servers on their fixed ports, launches the app, lays its window
 * out at 480 by 800, draws it into a bitmap of that size and writes it as a PNG. The finally block
 * stops both servers even when launch or drawing throws, push first, the reverse of the start
 * order.
 */
package net.bribetra.smartmallmobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import net.bribetra.smartmallmobile.ui.MainFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.MallServer;
import stubserver.PushServer;

/**
 * The start command (README): starts the stub servers, launches the app as a launcher does and
 * writes a screenshot of the main screen to target/main-screen.png. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MallServer server = MallServer.start(MallServer.PORT);
		PushServer push = PushServer.start(PushServer.PORT);
		try {
			MainFragmentActivity main = AppRun.launch();
			View root = main.getWindow().getDecorView();
			// The decor view has no size until it is measured and laid out. EXACTLY specs force it
			// to the bitmap's 480 by 800, so the drawing fills the image.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			// The path is relative, so it resolves against the working directory. The target
			// directory must already exist or the stream constructor throws.
			File file = new File("target/main-screen.png");
			FileOutputStream out = new FileOutputStream(file);
			try {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			System.out.println("Main screen reached; screenshot: " + file.getAbsolutePath());
		} finally {
			push.stop();
			server.stop();
		}
	}
}
