/*
 * Tests SolitaireGridView on its own, without the activity. A main-looper Handler routes each
 * message the view sends to handle, which records it and answers it, so idling the looper runs
 * animations, AI and solution play, and auto-complete to their end. deal sets up a match and
 * unlocks the board, and play makes a move through tryMove and then idles one second. position
 * serialises the piles and the score so that positions can be compared after drags, undos and
 * restores.
 */
package uk.co.zalnovik.solitaire;

import static org.junit.Assert.*;
import static uk.co.zalnovik.solitaire.KlondikeEngine.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SolitaireGridViewTest {

	/**
	 * Holds every message what value the view has sent, in order, for the checks on message order
	 * and counts.
	 */
	private final List<Integer> msgs = new ArrayList<>();
	private SolitaireGridView view;

	// Answers the view's messages the way the activity's handler does
	private boolean handle(Message m) {
		msgs.add(m.what);
		// Messages up to 8, except 2, mark the end of a move. The board is unlocked and a finished
		// solution stops auto play; otherwise the next solution move or AI move is started, which
		// keeps chained play going until the game ends.
		if(m.what <= 8 && m.what != 2) {
			view.unlockBoard();
			if(view.isSolutionOver()) {view.m_solutionAuto = false; return true;}
			if(view.isGameOver() || view.isBoardInactive()) {return true;}
			if(view.m_inSolutionMode && view.m_solutionAuto) {view.playSolutionMove(false);}
			if(view.isAIMove() || view.isAutoComplete()) {view.findAIMove(false, false);}
		}	else if(m.what == 2 && view.lastMoveWasAHint()) {view.resetAfterHint();}
		else if(m.what == 105) {view.playAIMove(false);}
		return true;
	}

	@Before
	public void setUp() {view = newView();}

	private SolitaireGridView newView() {
		SolitaireGridView v = new SolitaireGridView(RuntimeEnvironment.getApplication(), null);
		v.initView(new Handler(Looper.getMainLooper(), this::handle), null, null, null, null, null, null, false, null, null, 0, 0, 0, true, false, false, null, null, null, null, true, true, false, 1, 0);
		// Laying the view out at 480 by 800 gives the squares their positions, which the touch
		// tests read.
		v.layout(0, 0, 480, 800);
		return(v);
	}

	private void deal(int gameType, int level, int draw, int limit, boolean vegas, int balance, int number) {
		view.setUpNewMatch(gameType, level, draw, limit, vegas, balance, true, number);
		view.refreshBoardState(false);
		view.unlockBoard();
	}

	private void idle(int seconds) {shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));}
	private void play(int m) {assertTrue("move " + Integer.toHexString(m), view.tryMove(m, 1)); idle(1);}

	private String position() {
		KlondikeEngine g = view.mGame; StringBuilder sb = new StringBuilder();
		for(int p=0; p<PILES; p++) {sb.append(Arrays.toString(Arrays.copyOf(g.pile[p], g.size[p]))).append(g.down[p]);}
		return sb.append(" score ").append(view.getScore()).toString();
	}

	private void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void movesFollowTheRulesByTouchAndByCall() {
		deal(0, 0, 1, -1, false, 0, 0);
		KlondikeEngine g = view.mGame;
		assertFalse(view.tryMove(mv(TABLE+1, TABLE, 2), 1));
		assertFalse(view.tryMove(mv(STOCK, TABLE, 1), 1));
		assertFalse(view.tryMove(REDEAL, 1));
		// Every pair of different piles from TABLE up whose top cards are not one rank apart in
		// opposite colours must be refused.
		for(int p=TABLE; p<PILES; p++) {for(int t=TABLE; t<PILES; t++) {
			if(p == t) {continue;}
			int c = g.top(p), d = g.top(t);
			boolean fits = rank(d) == rank(c) + 1 && red(d) != red(c);
			if(!fits) {assertFalse(view.tryMove(mv(p, t, 1), 1));}
		}}
		// A tap on the stock turns one card
		uk.co.zalnovik.fireballUI.GridSquareBase stock = view.getSquare(0);
		touch(MotionEvent.ACTION_DOWN, stock.posX + 5, stock.posY + 5); touch(MotionEvent.ACTION_UP, stock.posX + 5, stock.posY + 5); idle(1);
		assertEquals(1, g.size[WASTE]); assertEquals(23, g.size[STOCK]);
		// In the first deal with a tableau move, tap the card: it moves and the card below turns up
		for(int n=0; n<50; n++) {
			deal(0, 1, 1, -1, false, 0, n); g = view.mGame;
			for(int p=TABLE+1; p<PILES; p++) {for(int t=TABLE; t<PILES; t++) {
				// Only tableau moves are tried, and only for cards that don't also fit their
				// foundation pile.
				if(!g.legal(mv(p, t, 1)) || g.fits(g.top(p), FOUND + suit(g.top(p)))) {continue;}
				int down = g.down[p], size = g.size[p];
				// Each tableau pile has its squares from 10 + 20 × its index past TABLE, and its
				// top card sits at offset size − 1. For the third pile with 4 cards that is 10 +
				// 40 + 3 = 53.
				uk.co.zalnovik.fireballUI.GridSquareBase s = view.getSquare(10 + (p - TABLE) * 20 + size - 1);
				int x = s.posX + s.sizeX / 2, y = s.posY + s.sizeY - 4; String before = position();
				// Dropped where it can't go, the card goes back; dropped on its place, it moves
				touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_MOVE, x, 790); touch(MotionEvent.ACTION_UP, x, 790); idle(1);
				assertEquals(before, position());
				uk.co.zalnovik.fireballUI.GridSquareBase d = view.getSquare(10 + (t - TABLE) * 20 + g.size[t]);
				// The drop point keeps the grab offset inside the card and lands on the square
				// just past the target pile's top card.
				touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_MOVE, d.posX + x - s.posX, d.posY + y - s.posY); touch(MotionEvent.ACTION_UP, d.posX + x - s.posX, d.posY + y - s.posY); idle(1);
				// The move itself scores 0, and the card turned up below it scores 5.
				assertEquals(down - 1, g.down[p]); assertEquals(size - 1, g.size[p]); assertEquals(5, view.getScore());
				// A tap moves it too
				view.undoMove(); assertEquals(before, position());
				touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_UP, x, y); idle(1);
				assertEquals(down - 1, g.down[p]); assertEquals(size - 1, g.size[p]);
				return;
			}}
		}
		fail("no tableau move found");
	}

	@Test
	public void drawThreeAndTheRedealLimit() {
		deal(0, 0, 3, 1, false, 0, 0);
		KlondikeEngine g = view.mGame;
		play(DRAW); assertEquals(3, g.size[WASTE]);
		while(g.size[STOCK] > 0) {play(DRAW);}
		assertEquals(24, g.size[WASTE]);
		play(REDEAL); assertEquals(24, g.size[STOCK]); assertEquals(0, view.getScore());
		while(g.size[STOCK] > 0) {play(DRAW);}
		assertFalse(view.tryMove(REDEAL, 1));
		// Eight draws, the one allowed redeal and eight more draws make 17 moves.
		assertEquals(17, view.eng_getTableCards(5, 0)[4]);
	}

	@Test
	public void levelDealsAreFixedAndTheirSolutionsWin() {
		for(int draw=1; draw<=3; draw+=2) {for(int level=1; level<=3; level++) {
			deal(0, level, draw, -1, false, 0, 17);
			String first = position();
			deal(0, 0, draw, -1, false, 0, 0);
			assertNotEquals(first, position());
			deal(0, level, draw, -1, false, 0, 17);
			assertEquals(first, position());
			// Rewinds and plays the stored solution with auto play on. The handler chains each
			// following move until isSolutionOver.
			view.rewindToStartForSolution(); view.m_solutionAuto = true; view.playSolutionMove(false);
			idle(300);
			assertTrue(view.isSolutionOver()); assertTrue(view.isGameOver()); assertFalse(view.IsGameSavableNow());
			assertFalse(msgs.contains(101));
		}}
		// Each demo deal is won within the demo's redeal limit
		for(int n=1000; n<1050; n++) {
			// levelDeck fills sol[0] with a move list, which is replayed on a bare engine with
			// each move checked legal first.
			int[][] sol = new int[1][]; KlondikeEngine e = new KlondikeEngine(); e.deal(levelDeck(3, n, 3, sol), 3, 3);
			for(int m : sol[0]) {assertTrue(e.legal(m)); e.apply(m);}
			assertTrue(e.isWon());
		}
	}

	@Test
	public void standardScoreAutoCompleteAndTheWinMessageAfterTheCompletionMessage() {
		deal(0, 1, 1, -1, false, 0, 3);
		view.m_inSolutionMode = false;
		int[] plan = view.mGame.solve(100000, 2);
		KlondikeEngine g = view.mGame; int i = 0;
		for(; !g.canFinish(); i++) {
			int m = plan[i], f = from(m), t = to(m), score = view.getScore();
			// A move off a tableau pile turns a card when it takes every face-up card and
			// face-down cards remain. For example, with size 5 and down 4, moving 1 card gives 4
			// == 5 − 1.
			boolean turns = f >= TABLE && g.down[f] > 0 && g.down[f] == g.size[f] - count(m);
			play(m);
			// Drawing scores 0 and a redeal −100. From the waste, a move to a pile below TABLE
			// scores 10 and a move to the tableau 5; tableau to a pile below TABLE scores 10, the
			// reverse −15, and anything else 0. A turned card adds 5 and the result is floored at
			// 0, so score 3 with a −15 move gives max(0, −12) = 0.
			int delta = m == DRAW ? 0 : m == REDEAL ? -100 : f == WASTE ? (t < TABLE ? 10 : 5) : f >= TABLE && t < TABLE ? 10 : f < TABLE && t >= TABLE ? -15 : 0;
			assertEquals(Math.max(0, score + delta + (turns ? 5 : 0)), view.getScore());
		}
		int moves = view.eng_getTableCards(5, 0)[4];
		msgs.clear();
		view.startAutoComplete();
		idle(120);
		assertTrue(view.isGameOver()); assertEquals(1, view.getGameOverState()); assertFalse(view.IsGameSavableNow());
		assertEquals(moves + view.m_autoCompleteMovesMade, view.eng_getTableCards(5, 0)[4]);
		assertTrue(view.m_autoCompleteMovesMade > 0);
		// Message 101 comes last and only once, and the message after the last 106 is 6.
		assertEquals(101, (int)msgs.get(msgs.size() - 1));
		assertEquals(6, (int)msgs.get(msgs.lastIndexOf(106) + 1));
		assertEquals(1, msgs.stream().filter(w -> w == 101).count());
	}

	@Test
	public void vegasScore() {
		deal(0, 1, 3, 2, true, 100, 8);
		assertTrue(view.m_vegas > 0);
		// With a 100 balance, element 3 of the table data sits 100 below the Vegas score: 48
		// against −52. The first card home raises both by 5.
		assertEquals(48, view.getCurrentVegasScore()); assertEquals(-52, view.eng_getTableCards(5, 0)[3]);
		int[] sol = view.mGame.solve(100000, 2);
		for(int i=0; view.mGame.homeCount() == 0; i++) {play(sol[i]);}
		assertEquals(-47, view.eng_getTableCards(5, 0)[3]); assertEquals(53, view.getCurrentVegasScore());
	}

	@Test
	public void undoRestoresPositionAndScore() {
		deal(0, 2, 1, -1, false, 0, 40);
		int[] sol = view.mGame.solve(100000, 2);
		for(int i=0; i<10; i++) {play(sol[i]);}
		String at10 = position();
		for(int i=10; i<25; i++) {play(sol[i]);}
		assertNotEquals(at10, position());
		// Fifteen undos return to the position after move 10, and the move count falls back to 10.
		for(int i=0; i<15; i++) {view.undoMove();}
		assertEquals(at10, position());
		assertEquals(15, view.m_undosDone);
		assertEquals(10, view.eng_getTableCards(5, 0)[4]);
	}

	@Test
	public void saveRestoreRoundTripAndDamagedFiles() throws Exception {
		deal(0, 3, 3, -1, false, 0, 5);
		int[] sol = view.mGame.solve(100000, 2);
		for(int i=0; i<20; i++) {play(sol[i]);}
		view.m_solutionViewed = 1; view.mTimeIntoPuzzle = 65000; view.m_hintsDone = 2;
		File file = File.createTempFile("solitaire", ".save");
		assertTrue(view.SaveCurrentGame(new FileOutputStream(file)));
		String saved = position();
		view.undoMove(); String undone = position();

		// view now points at the new view, so position reads the restored game.
		SolitaireGridView other = view = newView();
		assertTrue(other.RestoreSavedGame(new FileInputStream(file)));
		assertEquals(saved, position());
		assertEquals(3, other.m_dealType); assertEquals(1, other.m_solutionViewed); assertEquals(65000, other.mTimeIntoPuzzle); assertEquals(2, other.m_hintsDone);
		// The undo history is saved too, so undoing after a restore gives the same position as
		// before.
		other.unlockBoard(); other.undoMove(); assertEquals(undone, position());

		byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
		// XOR with 0x55 changes the middle byte, so the file no longer restores.
		try(RandomAccessFile raf = new RandomAccessFile(file, "rw")) {raf.seek(bytes.length / 2); raf.write(bytes[bytes.length / 2] ^ 0x55);}
		assertFalse(other.RestoreSavedGame(new FileInputStream(file)));
		java.nio.file.Files.write(file.toPath(), "not a saved game at all".getBytes());
		assertFalse(other.RestoreSavedGame(new FileInputStream(file)));
		assertEquals(undone, position());
	}

	@Test
	public void demoWinsItsDealAndIgnoresTouches() {
		view.setUpNewMatch(-1, 3, 3, 3, false, 0, false, 1000 + 23);
		view.refreshBoardState(false); view.unlockBoard();
		assertFalse(view.IsGameSavableNow());
		long t = SystemClock.uptimeMillis();
		assertFalse(view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0)));
		// Starts the AI; the handler keeps asking for moves until the game is over.
		view.findAIMove(false, false);
		idle(200);
		assertTrue(view.isGameOver());
		assertTrue(msgs.contains(101));
	}

	@Test
	public void hintFlashesAMoveAndEndsWithMessageTwo() {
		deal(0, 1, 1, -1, false, 0, 9);
		String before = position();
		view.showHint();
		// During the hint the view is in access mode 1 and may be interrupted. After 5 seconds,
		// message 2 resets it to 0, one hint is counted and the cards stay where they were.
		assertEquals(3, view.m_animateMoveType); assertEquals(1, view.viewAccessMode); assertTrue(view.IsGameInterruptibleNow());
		idle(5);
		assertTrue(msgs.contains(2)); assertEquals(0, view.viewAccessMode); assertEquals(1, view.m_hintsDone);
		assertEquals(before, position());
	}
}
