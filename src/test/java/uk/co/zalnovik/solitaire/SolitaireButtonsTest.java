/*
 * Works the game's buttons and dialogs as a player would, through the driver's click and tap
 * helpers, and checks the board state, stored preferences, drawables and intents each leaves
 * behind. Most tests begin with game, which passes the splash with Play. newGame picks the draw,
 * difficulty and score options in the new-game dialog before Continue.
 */
package uk.co.zalnovik.solitaire;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.zalnovik.solitaire.KlondikeEngine.*;


import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class SolitaireButtonsTest extends SolitaireDriver {

	/**
	 * These are the preferences the activity writes its settings to, read back here to check that
	 * they persist.
	 */
	private SharedPreferences prefs() {return a.getSharedPreferences("solitaire-prefs", 0);}

	@Test
	public void playReachesTheGame() {
		start();
		assertTrue(board().isDemo());
		click(R.id.ButtonPlay);
		assertNull(a.findViewById(R.id.ButtonPlay));
		assertTrue(a.findViewById(R.id.ButtonUndo).isShown());
		assertFalse(board().isDemo());
	}

	@Test
	public void aMoveThenUndoAndHint() {
		game();
		tapStock();
		assertEquals(1, moves()); assertEquals(1, board().mGame.size[WASTE]);
		click(R.id.ButtonUndo);
		assertEquals(0, moves()); assertEquals(0, board().mGame.size[WASTE]); assertEquals(1, board().m_undosDone);
		// performClick is used rather than click, because click idles three seconds and the hint
		// would be over before the asserts.
		a.findViewById(R.id.ButtonHint).performClick();
		assertEquals(3, board().m_animateMoveType); assertEquals(1, board().m_hintsDone);
		idle(3);
		// Once the hint ends, the animation type is back to 0 and no move has been made.
		assertEquals(0, board().m_animateMoveType); assertEquals(0, moves());
	}

	@Test
	public void autoCompleteFinishesTheGame() {
		game();
		newGame(R.id.Draw1, R.id.Difficulty2, R.id.Score1);
		// A deal whose last card home is also its last one turned up never offers auto-complete:
		// the game-over dialog then deals the next
		while(true) {
			// Plays the solver's plan until canFinish holds. If the deal was won on the way, the
			// game-over dialog's Continue deals a new one and the loop tries again.
			int[] plan = board().mGame.solve(100000, 2);
			for(int i=0; !board().mGame.canFinish(); i++) {assertTrue(board().tryMove(plan[i], 1)); idle(1);}
			if(!board().isGameOver()) {break;}
			idle(5); click(R.id.Continue);
		}
		assertEquals(View.VISIBLE, a.findViewById(R.id.autocomplete).getVisibility());
		int before = moves();
		click(R.id.autocomplete); idle(60);
		assertTrue(board().isGameOver()); assertTrue(moves() > before);
	}

	@Test
	public void newGameDialogGivesTheDealAskedFor() {
		game();
		newGame(R.id.Draw2, R.id.Difficulty3, R.id.Score2);
		assertNull(shadowOf(a).getDialogById(5));
		// Draw2 asks for draw 3, Difficulty3 gives deal type 2 and Score2 hides the score.
		assertEquals(2, board().m_dealType); assertEquals(3, board().mGame.draw); assertEquals(0, moves());
		assertEquals(2, prefs().getInt("dealMode", -1)); assertTrue(prefs().getBoolean("draw3Cards", false));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.score).getVisibility());
	}

	@Test
	public void inGameMenuReplayAndSolution() {
		game();
		newGame(R.id.Draw1, R.id.Difficulty2, R.id.Score1);
		String deal = position();
		tapStock();
		click(R.id.ButtonOptions); click(R.id.Replay);
		assertEquals(0, moves()); assertEquals(deal, position());
		click(R.id.ButtonOptions); click(R.id.Solution); click(R.id.YesButton);
		assertTrue(board().m_inSolutionMode); assertTrue(a.findViewById(R.id.ButtonNav1).isShown());
		assertTrue(moves() > 0);
		// Nav3 toggles automatic play and swaps its icon. Nav4 steps forward one move, Nav2 steps
		// back one, and Nav1 rewinds to the deal.
		click(R.id.ButtonNav3);
		assertFalse(board().m_solutionAuto); assertEquals(R.drawable.src_nav4, resId(R.id.ButtonNav3));
		int at = moves();
		click(R.id.ButtonNav4); assertEquals(at + 1, moves());
		click(R.id.ButtonNav2); assertEquals(at, moves());
		click(R.id.ButtonNav1); assertEquals(0, moves());
		click(R.id.ButtonNav3);
		assertTrue(board().m_solutionAuto); assertEquals(R.drawable.src_nav4_2, resId(R.id.ButtonNav3)); assertTrue(moves() > 0);
		// Back to the start while it plays: it plays on from there
		click(R.id.ButtonNav1); assertTrue(board().m_solutionAuto); assertTrue(moves() > 0);
	}

	@Test
	public void settingsBoxAndPickerChangeTheGameAndPersist() {
		game();
		click(R.id.ButtonOptions); click(R.id.Preferences);
		CheckBox time = (CheckBox)a.findViewById(R.id.Settings_CheckBox07);
		assertTrue(time.isChecked());
		click(R.id.Settings_CheckBox07);
		assertFalse(prefs().getBoolean("showTime", true));
		// Two steps right then one left ends on selection 1. That shows src_background2 in the
		// picker and bg_001 behind the board after exit.
		click(R.id.BackgroundArrowRight); click(R.id.BackgroundArrowRight);
		assertEquals(R.drawable.src_background3, resId(R.id.Background));
		click(R.id.BackgroundArrowLeft);
		assertEquals(R.drawable.src_background2, resId(R.id.Background)); assertEquals(1, prefs().getInt("backgroundSelection", -1));
		click(R.id.Settings_ExitButton);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.time).getVisibility());
		assertEquals(R.drawable.bg_001, resId(R.id.backimage));
	}

	@Test
	public void statsReset() {
		game();
		// Eleven stock taps before a new game make a played hand that the draw-1 stats show as 1.
		// Touching the draw-3 tab shows 0, touching draw-1 again brings back 1, and reset with Yes
		// sets it to 0.
		for(int i=0; i<11; i++) {tapStock();}
		newGame(R.id.Draw1, R.id.Difficulty1, R.id.Score1);
		click(R.id.ButtonOptions); click(R.id.Progress); click(R.id.Stats);
		assertEquals("1", text(R.id.HandPCTText01));
		View draw3 = a.findViewById(R.id.Stats_Draw3);
		draw3.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals("0", text(R.id.HandPCTText01));
		a.findViewById(R.id.Stats_Draw1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals("1", text(R.id.HandPCTText01));
		click(R.id.Stats_ResetButton); click(R.id.YesButton);
		click(R.id.ButtonOptions); click(R.id.Progress); click(R.id.Stats);
		assertEquals("0", text(R.id.HandPCTText01));
	}

	@Test
	public void inGameMenuMoreGamesOpensTheStore() {
		game();
		// Empties the queue of started intents, so the next one read is the one Moregames starts.
		while(shadowOf(a).getNextStartedActivity() != null) {}
		click(R.id.ButtonOptions); click(R.id.Moregames);
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction()); assertEquals("market://search?q=uk.co.zalnovik.", store.getDataString());
	}

	@Test
	public void signOutFromTheSplash() {
		start();
		// Signing in and then out shows the sign-in button again and hides sign-out.
		click(R.id.sign_in_button); click(R.id.sign_out_button);
		assertFalse(a.isSignedIn());
		assertEquals(View.VISIBLE, a.findViewById(R.id.sign_in_button).getVisibility()); assertEquals(View.GONE, a.findViewById(R.id.sign_out_button).getVisibility());
	}

	@Test
	public void helpAndBack() {
		game();
		click(R.id.ButtonOptions); click(R.id.Howtoplay);
		assertNotNull(a.findViewById(R.id.Help_ExitButton));
		click(R.id.Help_ExitButton);
		assertNotNull(a.findViewById(R.id.ButtonUndo));
		// Back from the game returns to the splash, whose Play button is there again.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); idle(3);
		assertNotNull(a.findViewById(R.id.ButtonPlay));
	}
}
