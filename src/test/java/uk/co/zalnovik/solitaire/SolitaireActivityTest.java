/*
 * Runs SolitaireActivity under Robolectric with the driver's start and idle helpers. It checks the
 * splash screen's self-playing demo, the switch to a fresh game, the start-up checks that close
 * the activity, and when an animated layout reports that its children have finished entering.
 */
package uk.co.zalnovik.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SolitaireActivityTest extends SolitaireDriver {

	@Test
	public void splashShowsTheDemoThatPlaysItself() {
		start();
		assertNotNull(a.findViewById(R.id.ButtonPlay));
		assertTrue(board().isDemo());
		int before = moves();
		// Five seconds of main-looper time let the demo make at least one move.
		idle(5);
		assertTrue(moves() > before);
	}

	@Test
	public void leaveIntroScreenDealsAFreshGame() {
		start();
		a.leaveIntroScreen(true);
		idle(3);
		assertNull(a.findViewById(R.id.ButtonPlay));
		assertNotNull(a.findViewById(R.id.ButtonUndo));
		assertFalse(board().isDemo());
		assertFalse(board().isGameOver());
		assertEquals(0, moves());
	}

	@Test
	public void licenceAndPackageChecksFinishTheActivity() {
		// Under the test runner the start-up checks fail, so the activity is already finishing
		// once start returns.
		start();
		assertTrue(a.isFinishing());
		// The refused licence opens the app's store page
		assertEquals("market://details?id=uk.co.zalnovik.solitaire", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void animatedScreensEnterWhenTheirLastChildHasArrived() {
		// Without animation attributes a screen takes the defaults and is in at once
		Handler plain = new Handler(Looper.getMainLooper()), cascade = new Handler(Looper.getMainLooper());
		AIF_LinearLayout still = new AIF_LinearLayout(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
		still.setActivityHandler(plain); still.layout(0, 0, 100, 100);
		assertEquals(AIF_LinearLayout.STATE_ACTIVE, still.getLayoutState());
		// A cascade of three, 100 ms apart, brings child 0 in last: at 700 ms
		AIF_LinearLayout falling = new AIF_LinearLayout(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
				.addAttribute(R.attr.animationStart, "cascade").addAttribute(R.attr.animationElementLag, "100").build());
		for(int i=0; i<3; i++) {falling.addView(new View(RuntimeEnvironment.getApplication()));}
		falling.setActivityHandler(cascade); falling.layout(0, 0, 100, 100);
		// Each pass advances every child's animation to the same time. At 0 and 501 ms child 0 is
		// still entering, so no entry-over message waits; only at 701 has the last one ended.
		for(long ms : new long[] {0, 501, 701}) {
			for(int i=0; i<3; i++) {falling.getChildAt(i).getAnimation().getTransformation(ms, new Transformation());}
			assertEquals(ms == 701, cascade.hasMessages(AIF_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_ENTRY));
		}
	}
}
