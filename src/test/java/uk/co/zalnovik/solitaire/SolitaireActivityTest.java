package uk.co.zalnovik.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SolitaireActivityTest {

	private static SolitaireActivity start() {
		SolitaireActivity activity = Robolectric.buildActivity(SolitaireActivity.class).setup().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		return activity;
	}

	private static int moves(SolitaireActivity activity) {
		return ((SolitaireGridView)activity.findViewById(R.id.solitaire)).eng_getTableCards(5, 0)[4];
	}

	@Test
	public void splashShowsTheDemoThatPlaysItself() {
		SolitaireActivity activity = start();
		assertNotNull(activity.findViewById(R.id.ButtonPlay));
		SolitaireGridView board = (SolitaireGridView)activity.findViewById(R.id.solitaire);
		assertTrue(board.isDemo());
		int before = moves(activity);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertTrue(moves(activity) > before);
	}

	@Test
	public void leaveIntroScreenDealsAFreshGame() {
		SolitaireActivity activity = start();
		activity.leaveIntroScreen(true);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertNull(activity.findViewById(R.id.ButtonPlay));
		assertNotNull(activity.findViewById(R.id.ButtonUndo));
		SolitaireGridView board = (SolitaireGridView)activity.findViewById(R.id.solitaire);
		assertFalse(board.isDemo());
		assertFalse(board.isGameOver());
		assertEquals(0, moves(activity));
	}

	@Test
	public void licenceAndPackageChecksFinishTheActivity() {
		assertTrue(start().isFinishing());
	}
}
