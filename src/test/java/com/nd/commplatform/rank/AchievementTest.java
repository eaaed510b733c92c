package com.nd.commplatform.rank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.R;
import com.nd.commplatform.entry.NdAchieveUnlockInfo;
import com.nd.commplatform.entry.NdAppAchieveInfo;
import com.nd.commplatform.entry.NdPageList;
import com.nd.commplatform.entry.NdPagination;
import com.nd.commplatform.example.ExampleGame;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Unlocking achievements and viewing them (pages 106 and 107). */
public class AchievementTest extends RankTestBase {

	/**
	 * Unlocks id for the player logged in on game and blocks until the callback; returns the code
	 * the callback reported, 0 on success.
	 */
	private int unlock(Activity game, String id, int value, String text) {
		NdAchieveUnlockInfo info = new NdAchieveUnlockInfo();
		info.setAchievementId(id);
		info.setCurrentValue(value);
		info.setDisplayText(text);
		Result<Object> r = new Result<Object>();
		NdCommplatform.getInstance().ndUnlockAchievement(info, game, r);
		return r.await().code;
	}

	@Test
	public void unlocksAnAchievementForThePlayerOnly() {
		String alice = server.addAccount("alice", "secret1");
		String bob = server.addAccount("bob", "secret2");
		server.addAchievement(ExampleGame.APP_ID, "first", "First steps", "Walk 10 m", "");
		ExampleGame game = startGame();
		logIn(game, "alice", "secret1");
		// Only alice is logged in, so the unlock must land on her account and leave bob's empty.
		assertEquals(0, unlock(game, "first", 10, "10 m walked"));
		assertEquals("10", server.unlockedValue(alice, "first"));
		assertNull(server.unlockedValue(bob, "first"));
	}

	@Test
	public void showsUnlockedAndLockedAchievements() {
		server.addAccount("alice", "secret1");
		server.addAchievement(ExampleGame.APP_ID, "first", "First steps", "Walk 10 m", "");
		server.addAchievement(ExampleGame.APP_ID, "marathon", "Marathon", "Walk 42 km", "42");
		ExampleGame game = startGame();
		logIn(game, "alice", "secret1");
		unlock(game, "first", 10, "10 m walked");
		// 5 is below marathon's completion value 42, so it must stay locked even though the unlock
		// call succeeded.
		unlock(game, "marathon", 5, "5 km walked");

		NdPagination page = new NdPagination();
		page.setPageIndex(1);
		page.setPageSize(10);
		Result<NdPageList<NdAppAchieveInfo>> list = new Result<NdPageList<NdAppAchieveInfo>>();
		// The call returns 0 once the request is started; the list itself arrives later through
		// the callback, hence await.
		assertEquals(0, NdCommplatform.getInstance().ndGetAchievementInfoList(game, null, page, list));
		assertEquals(0, list.await().code.intValue());
		// Page 1 of size 10 holds both achievements, listed in the order they were added.
		assertEquals(2, list.data.getTotalCount());
		NdAppAchieveInfo first = list.data.getList().get(0);
		NdAppAchieveInfo marathon = list.data.getList().get(1);
		assertEquals(Arrays.asList("First steps", "10 m walked"), Arrays.asList(first.getAchievementName(), first.getDisplayText()));
		assertTrue(first.isUnlock());
		assertFalse(marathon.isUnlock());
		assertEquals(Arrays.asList("5", "42"), Arrays.asList(marathon.getCurrentValue(), marathon.getCompletValue()));

		assertEquals(0, NdCommplatform.getInstance().ndOpenAchievement(game, 0));
		final Activity screen = openedScreen(game);
		// The screen loads its list asynchronously and the page's first child may still be another
		// view, so wait for a ListView with both rows.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return page(screen).getChildAt(0) instanceof ListView
						&& rows((ListView) page(screen).getChildAt(0), R.id.item_title).size() == 2;
			}
		});
		// Kept and reused after back, so the same list must still be there once the detail closes.
		ListView achievements = (ListView) page(screen).getChildAt(0);
		assertEquals(Arrays.asList("First steps", "Marathon"), rows(achievements, R.id.item_title));
		tapRow(achievements, 0);
		assertEquals("10 m walked", ((TextView) await(screen, R.id.achievementDisplayText)).getText().toString());
		// Share is offered for the unlocked achievement and hidden for the locked one.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.achievementShareButton).getVisibility());
		back(screen);
		// The detail must be gone before the next tap; otherwise the achievementName awaited below
		// could come from the old detail.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.findViewById(R.id.achievementDisplayText) == null;
			}
		});
		tapRow(achievements, 1);
		assertEquals("Marathon", ((TextView) await(screen, R.id.achievementName)).getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.achievementShareButton).getVisibility());
	}
}
