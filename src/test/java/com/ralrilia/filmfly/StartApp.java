package com.ralrilia.filmfly;

import static org.junit.Assert.assertNotNull;

import android.support.v4.app.Fragment;

import com.ralrilia.filmfly.main.AdActivity;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, as the app's host does it: the replacement server, then MainActivity with the
 * deep-link extras -Darg0/-Darg1; the main looper runs until the splash has moved on and the
 * screen settles, then the screen's texts are printed and drawn to target/screens/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		launch(System.getProperty("arg0"), System.getProperty("arg1"));
		until("the splash to move on", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment top = top();
				return top != null && !(top instanceof AdActivity);
			}
		});
		// The screen settles: its calls to the server answer (3 s of real time) while its clock runs
		// 1.5 s. (Robolectric also runs the animation of a hidden view: a deep link's splash, hidden
		// under the linked screen, would put its next screen on top 2 s later; on a device it waits.)
		for (int i = 0; i < 30; i++) {
			step(50);
			Thread.sleep(100);
		}
		assertNotNull(top());
		System.out.println("Screen " + top().getClass().getSimpleName() + ": " + texts());
		File png = screenshot("start");
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
