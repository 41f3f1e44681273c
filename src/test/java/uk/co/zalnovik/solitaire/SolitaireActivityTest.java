package uk.co.zalnovik.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SolitaireActivityTest extends SolitaireDriver {

	@Test
	public void splashShowsTheDemoThatPlaysItself() {
		start();
		assertNotNull(a.findViewById(R.id.ButtonPlay));
		assertTrue(board().isDemo());
		int before = moves();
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
		start();
		assertTrue(a.isFinishing());
		// The refused licence opens the app's store page
		assertEquals("market://details?id=uk.co.zalnovik.solitaire", shadowOf(a).getNextStartedActivity().getDataString());
	}
}
