/*
 * Builds SolitaireActivity under Robolectric with native graphics, once at a portrait and once at
 * a landscape screen size, and lets its main looper run for a while. It then draws the window's
 * decor view into a bitmap and writes it as a PNG under target. It also prints whether the board
 * is a demo or a game, the value the label calls moves played, and whether the activity has
 * already finished.
 */
package uk.co.zalnovik.solitaire;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part: starts SolitaireActivity in Robolectric (create, start, resume, visible),
 * lets the main looper run, and saves a screenshot of the window. Left out of `mvn test`;
 * run it with `mvn -B test -Dtest=SolitaireStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SolitaireStart {

	/**
	 * 360 by 640 dp; the landscape test swaps the two sizes and adds the land qualifier.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void portrait() throws Exception {
		start("portrait");
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land")
	public void landscape() throws Exception {
		start("landscape");
	}

	private void start(String name) throws Exception {
		// Sends android.util.Log output to the console, so the app's log appears in the test
		// output.
		ShadowLog.stream = System.out;
		SolitaireActivity activity = Robolectric.buildActivity(SolitaireActivity.class).setup().get();
		// Length comes from the system property "seconds", as in -Dseconds=30, and defaults to 10;
		// the main looper's clock advances that far and runs tasks that fall due.
		ShadowLooper.idleMainLooper(Long.getLong("seconds", 10), TimeUnit.SECONDS);
		View v = activity.getWindow().getDecorView();
		// Uses the size left by layout; a zero width or height makes createBitmap throw.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// Relative path, resolved against the working directory, which is the project directory
		// under Maven.
		File out = new File("target/solitaire-" + name + ".png");
		try (FileOutputStream os = new FileOutputStream(out)) {
			// The quality argument has no effect for PNG, which is lossless.
			b.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		// The guard covers a layout that has no view with this id.
		SolitaireGridView board = (SolitaireGridView)activity.findViewById(R.id.solitaire);
		if(board != null) {
			System.out.println("board: " + (board.isDemo() ? "demo" : "game") + ", moves played " + board.eng_getTableCards(5, 0)[4]);
		}
		// Notes finish() so a screenshot of a closing activity is not read as the game screen.
		System.out.println("screenshot: " + out.getAbsolutePath() + (activity.isFinishing() ? " (the activity has called finish())" : ""));
	}
}
