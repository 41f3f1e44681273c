/*
 * Runs longer player journeys on the activity through the driver. They cover winning a deal and
 * the game-over dialog, keeping the game, settings and stats across a restart, a win after viewing
 * the solution, merging cloud stats and a Vegas reset on sign-in, a picked photo as card back,
 * festive mode, and sharing. Native graphics mode makes drawing produce real pixels, which
 * stockColour samples to see which card back the board draws. Tests that sign in swap the
 * AsyncTask executor for one that runs inline, so cloud loads and saves finish inside each click.
 */
package uk.co.zalnovik.solitaire;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.zalnovik.solitaire.KlondikeEngine.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import uk.co.zalnovik.aifbase_paid.AIFBase_Paid;
import uk.co.zalnovik.fireballUI.GridSquareBase;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SolitaireJobsTest extends SolitaireDriver {

	// Deals the easy draw-1 deal and gives its solution, which playToTheWin plays through the board
	private int[] easyDeal() {newGame(R.id.Draw1, R.id.Difficulty2, R.id.Score1); return board().mGame.solve(100000, 2);}
	/**
	 * Plays the plan from index from, one move per idle second, until the board reports game over;
	 * any refused move fails the test.
	 */
	private void playToTheWin(int[] plan, int from) {for(int i=from; !board().isGameOver(); i++) {assertTrue(board().tryMove(plan[i], 1)); idle(1);}}

	// The colour the board draws in the middle of the stock pile
	private int stockColour() {
		Bitmap b = Bitmap.createBitmap(board().getWidth(), board().getHeight(), Bitmap.Config.ARGB_8888);
		board().draw(new Canvas(b));
		GridSquareBase s = board().getSquare(0);
		return b.getPixel(s.posX + s.sizeX / 2, s.posY + s.sizeY / 2);
	}

	/**
	 * Opens the snapshot named Snapshot-0, creating it if absent, and reads its bytes. upload
	 * writes bytes to the same snapshot and commits it.
	 */
	private byte[] cloud(GoogleApiClient c) throws Exception {return Games.Snapshots.open(c, "Snapshot-0", true).await().getSnapshot().getSnapshotContents().readFully();}
	private void upload(GoogleApiClient c, byte[] b) throws Exception {Snapshot snap = Games.Snapshots.open(c, "Snapshot-0", true).await().getSnapshot(); snap.getSnapshotContents().writeBytes(b); Games.Snapshots.commitAndClose(c, snap, SnapshotMetadataChange.EMPTY_CHANGE).await();}
	/**
	 * Returns the library's bytes as saveGameToByteStream writes them, for loading, uploading or
	 * merging.
	 */
	private byte[] bytes(SolitaireActivity.SavedLibrary l) {ByteArrayOutputStream b = new ByteArrayOutputStream(); a.saveGameToByteStream(b, l); return b.toByteArray();}

	@Test
	public void aWonDealIsCountedCelebratedAndShown() {
		game();
		int[] plan = easyDeal();
		assertTrue(board().tryMove(plan[0], 1)); idle(1);
		// The first move writes the save file, and the win deletes it.
		assertTrue(a.getFileStreamPath("solitaire-savegame.save").exists());
		playToTheWin(plan, 1);
		// The finished match stays on show: no menu before the game-over dialog
		a.findViewById(R.id.ButtonOptions).performClick(); assertNull(shadowOf(a).getDialogById(4));
		// The win fills the star animation layer at once, and after 5 more seconds dialog 0 shows.
		assertTrue(((ViewGroup)a.findViewById(R.id.animation_star)).getChildCount() > 0);
		assertFalse(a.getFileStreamPath("solitaire-savegame.save").exists());
		idle(5);
		assertTrue(shadowOf(a).getDialogById(0).isShowing());
		assertEquals("Well done!", text(R.id.Text1));
		assertEquals(String.valueOf(moves()), text(R.id.moves_2));
		// Shows minutes and two-digit seconds, so 75 seconds shows as 1:15.
		assertEquals(a.m_lastTime / 60 + ":" + String.format("%02d", a.m_lastTime % 60), text(R.id.time_2));
		assertTrue(a.m_lastTime > 0);
		int base = Integer.parseInt(text(R.id.basescore_2)), bonus = Integer.parseInt(text(R.id.timebonus_2));
		// The time bonus is 700000 divided by the seconds taken, 7000 for 100 seconds, and the
		// total is base plus bonus.
		assertEquals(700000 / a.m_lastTime, bonus); assertEquals(String.valueOf(base + bonus), text(R.id.totalscore_2));
		click(R.id.Continue);
		// Continue deals the next game, and the stats then show one win.
		assertEquals(0, moves());
		assertEquals("1", stat(R.id.WinText02)); assertEquals("1", text(R.id.WinText01)); assertEquals("0", text(R.id.HandPCTText02));
	}

	@Test
	public void theGameSettingsAndStatsComeBackAfterTheAppIsClosed() throws Exception {
		game();
		for(int i=0; i<11; i++) {tapStock();}
		newGame(R.id.Draw1, R.id.Difficulty1, R.id.Score1);
		settings(); click(R.id.Settings_CheckBox07); click(R.id.Settings_ExitButton);
		for(int i=0; i<4; i++) {tapStock();}
		String at = position(); int made = moves();
		// The time is read after pause and before destroy, and the restarted game's time must be
		// within 10 seconds of it.
		ac.pause(); long time = board().mTimeIntoPuzzle;
		ac.stop().destroy();
		game();
		assertEquals(at, position()); assertEquals(made, moves());
		assertTrue(board().mTimeIntoPuzzle >= time && board().mTimeIntoPuzzle < time + 10000);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.time).getVisibility());
		assertEquals("1", stat(R.id.HandPCTText01));
		// A damaged save gives way to a fresh deal
		ac.pause().stop().destroy();
		// Three bytes are not a readable save, so the next start deals afresh and deletes the
		// file.
		try(FileOutputStream os = a.openFileOutput("solitaire-savegame.save", 0)) {os.write(new byte[] {1, 2, 3});}
		game();
		assertEquals(0, moves()); assertFalse(a.getFileStreamPath("solitaire-savegame.save").exists());
	}

	@Test
	public void aWinAfterViewingTheSolutionIsNotCounted() {
		game();
		easyDeal();
		click(R.id.ButtonOptions); click(R.id.Solution); click(R.id.YesButton);
		// A touch during the solution, then Yes, leaves solution mode at the position reached, and
		// the game is won from there.
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0)); idle(3);
		click(R.id.YesButton);
		assertFalse(board().m_inSolutionMode); assertTrue(moves() > 0);
		playToTheWin(board().mGame.solve(100000, 2), 0);
		idle(5);
		assertTrue(shadowOf(a).getDialogById(0).isShowing()); assertEquals(View.INVISIBLE, find(R.id.winstreak_2).getVisibility());
		click(R.id.Continue);
		// The win leaves WinText02 at 0 while WinText01 counts 1, and the win-streak line is
		// hidden.
		assertEquals("0", stat(R.id.WinText02)); assertEquals("1", text(R.id.WinText01));
	}

	@Test
	public void signInMergesTheCloudStatsAndSendsWinsToTheGamesClient() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		start();
		GoogleApiClient c = a.getApiClient();
		// Another device's record with 5 easy draw-1 wins waits in the cloud
		SolitaireActivity.SavedLibrary other = a.new SavedLibrary();
		// Sets up a separate install id, 12345, with five wins and five attempts at difficulty 1.
		other.initialise(12345); other.addWins(1, 5); other.addAttempts(1, 5);
		// A loaded library without this install's record gets one added, and the other's wins stay
		SolitaireActivity.SavedLibrary loaded = a.new SavedLibrary();
		a.loadGameFromByteStream(new ByteArrayInputStream(bytes(other)), loaded);
		// Loading other into a fresh library and adding a win gives 6, five of them from the
		// loaded record.
		loaded.addWins(1, 1); assertEquals(6, loaded.getWins(1));
		upload(c, bytes(other));
		click(R.id.sign_in_button);
		assertTrue(a.isSignedIn());
		assertEquals(View.GONE, a.findViewById(R.id.sign_in_button).getVisibility()); assertEquals(View.VISIBLE, a.findViewById(R.id.sign_out_button).getVisibility());
		click(R.id.ButtonPlay);
		playToTheWin(easyDeal(), 0);
		// The submitted total-wins score is 6: the cloud's 5 plus this win.
		assertEquals(Long.valueOf(6), c.mScores.get(a.getString(R.string.leaderboard_totalwins)));
		assertTrue(c.mAchievements.contains(a.getString(R.string.achievement_1game)));
		idle(5); click(R.id.Continue);
		SolitaireActivity.SavedLibrary saved = a.new SavedLibrary();
		a.loadGameFromByteStream(new ByteArrayInputStream(cloud(c)), saved);
		// The merged library saved back to the cloud also holds 6.
		assertEquals(6, saved.getWins(1));
		assertEquals("6", stat(R.id.WinText02));
	}

	@Test
	public void aVegasResetReachesTheOtherInstallWhereverTheServerListsIt() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		start();
		GoogleApiClient c = a.getApiClient();
		// Install 12345 has $300: sign-in lists it before ours locally, then the server lists it after
		// ours, behind install 67890 that this device has never seen
		SolitaireActivity.SavedLibrary other = a.new SavedLibrary(), ours = a.new SavedLibrary(), unseen = a.new SavedLibrary();
		other.initialise(12345); other.updateVegasScore(300); ours.getOurDictionary(); unseen.initialise(67890);
		byte[] local = a.mergeLibraryBytes(bytes(ours), bytes(other), 0);
		upload(c, bytes(other));
		click(R.id.sign_in_button);
		upload(c, a.mergeLibraryBytes(local, bytes(unseen), 0));
		click(R.id.ButtonPlay);
		// Picks Score3 and ticks the box in the new-game dialog, then confirms with Yes.
		click(R.id.ButtonGame); click(R.id.Score3); click(R.id.CheckBox); click(R.id.Continue); click(R.id.YesButton);
		SolitaireActivity.SavedLibrary saved = a.new SavedLibrary();
		a.loadGameFromByteStream(new ByteArrayInputStream(cloud(c)), saved);
		// The cloud copy marks install 12345 for a Vegas reset, and the Vegas score is 0.
		assertEquals(1, saved.getDictionary(12345).mNeedToResetVegas); assertEquals(0, saved.getVegasScore());
	}

	// A photo picker's provider: a row with the photo's name and no file path column
	public static class Photos extends ContentProvider {
		public boolean onCreate() {return true;}
		/**
		 * The cursor gives only a display-name column, so the image has to come through the stream
		 * registered in the test.
		 */
		public Cursor query(Uri u, String[] c, String s, String[] a, String o) {MatrixCursor m = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME}); m.addRow(new Object[] {"photo.png"}); return m;}
		public String getType(Uri u) {return "image/png";}
		public Uri insert(Uri u, ContentValues v) {return null;}
		public int delete(Uri u, String s, String[] a) {return 0;}
		public int update(Uri u, ContentValues v, String s, String[] a) {return 0;}
	}

	@Test
	public void aPickedPhotoBecomesTheCardBack() throws Exception {
		game();
		settings();
		click(R.id.Backs_Custom);
		Intent picker = shadowOf(a).getNextStartedActivity();
		// The started intent wraps an ACTION_PICK intent as its EXTRA_INTENT.
		assertEquals(Intent.ACTION_PICK, ((Intent)picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// The photo comes from a provider that gives no file path
		Bitmap red = Bitmap.createBitmap(144, 200, Bitmap.Config.ARGB_8888); red.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream(); red.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri photo = Uri.parse("content://photos/1"); Robolectric.setupContentProvider(Photos.class, "photos");
		shadowOf(a.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png.toByteArray()));
		// The picker's result carries the photo URI; the settings then show the custom cover and a
		// bitmap made from the photo.
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo)); idle(1);
		assertEquals(R.drawable.src_custom_cover, resId(R.id.Backs));
		assertNotNull(((BitmapDrawable)((ImageView)a.findViewById(R.id.Backs_custom)).getDrawable()).getBitmap());
		click(R.id.Settings_ExitButton);
		// A plain red photo makes the stock's centre pixel red.
		assertEquals(Color.RED, stockColour());
		// In season the settings screen offers festive mode; its Yes drops the picked back for the festive one
		Field season = AIFBase_Paid.class.getDeclaredField("isChristmasPeriod"); season.setAccessible(true); season.setBoolean(a, true);
		// Preferences is pressed with performClick, because click would press MaybeButton and put
		// the offer off.
		click(R.id.ButtonOptions); find(R.id.Preferences).performClick(); idle(3);
		Dialog offer = shadowOf(a).getDialogById(702);
		assertTrue(offer.isShowing());
		offer.findViewById(R.id.YesButton).performClick(); idle(3);
		View screen = a.getWindow().getDecorView();
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		assertEquals(R.drawable.src_back4, resId(R.id.Backs));
		click(R.id.Settings_ExitButton);
		// The stock now matches card_back3's pixel at (36, 50), not the photo.
		assertEquals(BitmapFactory.decodeResource(a.getResources(), R.drawable.card_back3).getPixel(36, 50), stockColour());
	}

	@Test
	public void festiveModeDressesTheGameAndLetsItSnow() {
		game();
		settings();
		click(R.id.Settings_CheckBox10);
		// Festive mode switches the pieces, backs and background choices together.
		assertEquals(R.drawable.src_piece6, resId(R.id.Pieces)); assertEquals(R.drawable.src_back4, resId(R.id.Backs));
		assertEquals(R.drawable.src_background_xmas_cycle, resId(R.id.Background));
		click(R.id.Settings_ExitButton);
		assertTrue(((ViewGroup)a.findViewById(R.id.animation)).getChildCount() > 0);
		// The animation layer has children, and the board's background is one of three festive
		// images.
		assertTrue(Arrays.asList(R.drawable.bg_014, R.drawable.bg_015, R.drawable.bg_016).contains(resId(R.id.backimage)));
		assertEquals(R.drawable.src_ingame1_xmas, resId(R.id.ButtonHint));
		assertEquals(BitmapFactory.decodeResource(a.getResources(), R.drawable.card_back3).getPixel(36, 50), stockColour());
	}

	@Test
	public void recommendSharesTheGame() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		start(); click(R.id.sign_in_button); click(R.id.ButtonPlay);
		settings();
		// Continue in the recommend dialog starts a chooser around a plain-text share of the mail
		// body.
		click(R.id.Settings_RecommendButton); click(R.id.ContinueButton);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction()); assertEquals("text/plain", share.getType());
		assertEquals(a.getString(R.string.mail_body), share.getStringExtra(Intent.EXTRA_TEXT));
		// Signed in, the next screen unlocks the recommend achievement
		click(R.id.Settings_ExitButton);
		assertTrue(a.getApiClient().mAchievements.contains(a.getString(R.string.achievement_recommend)));
	}
}
