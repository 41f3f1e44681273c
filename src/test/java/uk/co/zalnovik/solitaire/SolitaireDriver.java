/*
 * Gives the activity tests their shared steps: building and starting the activity, advancing the
 * main looper, finding and clicking views in dialogs or on screen, tapping the stock, and reading
 * the board's move count, position and drawable ids. Each action idles the looper afterwards, so
 * animations and posted messages finish before the test checks anything. ac and a are set by start
 * and used by every other helper, so start or game must come first.
 */
package uk.co.zalnovik.solitaire;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.zalnovik.solitaire.KlondikeEngine.PILES;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import uk.co.zalnovik.fireballUI.GridSquareBase;

// Drives SolitaireActivity in Robolectric for the activity's tests, as a player would
abstract class SolitaireDriver {

	/**
	 * Kept so tests can pause, stop and destroy the activity and then start a new one.
	 */
	ActivityController<SolitaireActivity> ac;
	SolitaireActivity a;

	static void idle(int seconds) {ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);}

	// The view in the open dialogs (Robolectric's removeDialog does not close them), else on the screen
	View find(int id) {
		for(int n=0; n<720; n++) {Dialog d = shadowOf(a).getDialogById(n); if(d != null && d.findViewById(id) != null) {return d.findViewById(id);}}
		return a.findViewById(id);
	}

	// Clicks it and lets the screen settle; the festive-season offer is put off
	void click(int id) {
		View v = find(id);
		assertNotNull("view " + a.getResources().getResourceEntryName(id), v);
		v.performClick(); idle(3);
		if(find(R.id.MaybeButton) != null) {find(R.id.MaybeButton).performClick(); idle(3);}
	}

	void start() {ac = Robolectric.buildActivity(SolitaireActivity.class).setup().windowFocusChanged(true); a = ac.get(); idle(3);}
	void game() {start(); click(R.id.ButtonPlay);}
	SolitaireGridView board() {return (SolitaireGridView)a.findViewById(R.id.solitaire);}
	/**
	 * Element 4 of the table data, which rises by one per stock tap and falls by one per undo.
	 */
	int moves() {return board().eng_getTableCards(5, 0)[4];}
	String position() {
		KlondikeEngine g = board().mGame; String s = "";
		// Only the first size entries of each pile count, each pile followed by its down value.
		// Two positions therefore match when every pile's cards and down count match.
		for(int p=0; p<PILES; p++) {s += Arrays.toString(Arrays.copyOf(g.pile[p], g.size[p])) + g.down[p];}
		return s;
	}
	String text(int id) {return ((TextView)find(id)).getText().toString();}
	int resId(int id) {return shadowOf(((ImageView)a.findViewById(id)).getDrawable()).getCreatedFromResId();}
	void newGame(int draw, int level, int score) {click(R.id.ButtonGame); click(draw); click(level); click(score); click(R.id.Continue);}
	void settings() {click(R.id.ButtonOptions); click(R.id.Preferences);}
	String stat(int id) {click(R.id.ButtonOptions); click(R.id.Progress); click(R.id.Stats); return text(id);}

	void tapStock() {
		GridSquareBase s = board().getSquare(0);
		// A down and then an up five pixels inside the first square make a tap on the stock.
		board().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, s.posX + 5, s.posY + 5, 0));
		board().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, s.posX + 5, s.posY + 5, 0));
		idle(1);
	}

}
