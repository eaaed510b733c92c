package com.nd.commplatform.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.entry.NdIcon;
import com.nd.commplatform.example.ExampleGame;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

/** Portraits and icons from the stand-in, the default portrait, and the portrait cache. */
public class PortraitTest extends ProfileTestBase {

	/**
	 * Check sum sent for the player's own portrait. None was set on the server, yet an image still
	 * comes back.
	 */
	private static final String NONE = "ffffffffffffffffffffffffffffffff";

	@Test
	public void givesTheServersImagesAndCachesPortraits() {
		NdCommplatform nd = NdCommplatform.getInstance();
		// Portrait caching needs mounted storage. The other test removes it to get -2004.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String bob = server.addAccount("bob", "secret2");
		String sum = server.setPortrait(bob, png(64));
		loggedInAs("alice", "secret1");

		NdIcon icon = portrait(bob, sum);
		assertEquals(64, icon.getImg().getWidth());
		// The first fetch comes from the server, so it is not marked cached.
		assertFalse(icon.isCached());
		// a new portrait on the server: the check sum the game knows still gives the cached one
		String newSum = server.setPortrait(bob, png(40));
		icon = portrait(bob, sum);
		assertTrue(icon.isCached());
		assertEquals(64, icon.getImg().getWidth());
		// Only the new check sum fetches the 40-pixel portrait.
		assertEquals(40, portrait(bob, newSum).getImg().getWidth());

		Result<NdIcon> ex = new Result<NdIcon>();
		nd.ndGetPortraitEx(bob, 3, newSum, game, ex);
		assertEquals(40, ex.await().data.getImg().getWidth());
		Result<String> path = new Result<String>();
		nd.ndGetPortraitPath(bob, 3, newSum, game, path);
		assertEquals(0, (int) path.await().code);
		// The path names a file actually written to storage.
		assertTrue(new File(path.data).isFile());

		icon = portrait(uin, NONE);
		assertNotNull(icon.getImg());
		assertNotNull(nd.ndGetDefaultPhoto(1, game));
		assertNotNull(nd.ndGetDefaultPhoto(2, game));

		server.putIcon(0, String.valueOf(ExampleGame.APP_ID), png(30));
		server.putIcon(2, "board1", png(31));
		server.putIcon(3, "ach1", png(32));
		server.putIcon(4, "goods1", png(33));
		Result<NdIcon> app = new Result<NdIcon>();
		// An empty check sum still fetches the icon from the server.
		nd.ndGetAppIcon(ExampleGame.APP_ID, "", 1, game, app);
		assertEquals(30, app.await().data.getImg().getWidth());
		Result<NdIcon> board = new Result<NdIcon>();
		nd.ndGetLeaderboardIcon("board1", "", 1, game, board);
		assertEquals(31, board.await().data.getImg().getWidth());
		Result<NdIcon> achievement = new Result<NdIcon>();
		nd.ndGetAchievementIcon("ach1", "", 1, game, achievement);
		assertEquals(32, achievement.await().data.getImg().getWidth());
		Result<NdIcon> product = new Result<NdIcon>();
		nd.ndGetProductIcon("goods1", "", 1, game, product);
		assertEquals(33, product.await().data.getImg().getWidth());
	}

	@Test
	public void defaultPortraitPathNoStorageAndUnknownPlayer() {
		NdCommplatform nd = NdCommplatform.getInstance();
		loggedInAs("carol", "secret3");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Result<String> path = new Result<String>();
		nd.ndGetPortraitPath(uin, 1, NONE, game, path);
		assertTrue(new File(path.await().data).isFile());

		Result<NdIcon> unknown = new Result<NdIcon>();
		nd.ndGetPortrait("999999", "", game, unknown);
		assertEquals(-10011, (int) unknown.await().code); // the stand-in's 13002 (no such player), mapped
		// Unlike the profile calls, an error here still gives an icon object, only without an
		// image.
		assertNull(unknown.data.getImg());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		path = new Result<String>();
		nd.ndGetPortraitPath(uin, 1, NONE, game, path);
		// With storage removed, the path request fails with -2004.
		assertEquals(-2004, (int) path.await().code);
	}

	private NdIcon portrait(String who, String checkSum) {
		Result<NdIcon> r = new Result<NdIcon>();
		NdCommplatform.getInstance().ndGetPortrait(who, checkSum, game, r);
		assertEquals(0, (int) r.await().code);
		return r.data;
	}

	private static byte[] png(int size) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Square PNGs of distinct sizes, so an image's width tells which upload came back.
		Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
