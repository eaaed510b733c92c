package com.nd.commplatform.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.entry.NdMyUserInfo;
import com.nd.commplatform.entry.NdMyUserInfoDetail;
import com.nd.commplatform.entry.NdSex;
import com.nd.commplatform.entry.NdUserInfo;

import java.util.concurrent.Callable;

import org.junit.Test;

/** The player's own profile and another player's, as the stand-in holds them. */
public class MyInfoTest extends ProfileTestBase {

	@Test
	public void readsMyInfoAndAnotherPlayersDetail() {
		NdCommplatform nd = NdCommplatform.getInstance();
		String bob = server.addAccount("bob", "secret2");
		server.setProfile(bob, "NickName", "Bobby", "Sex", "1", "BornYear", "1985", "Emotion", "sunny");
		loggedInAs("alice", "secret1", "NickName", "Ally", "Sex", "2", "BornYear", "1990", "BornMonth", "3",
				"BornDay", "7", "Province", "110000", "City", "110100", "Emotion", "calm");

		NdMyUserInfo me = nd.ndGetMyInfo();
		assertEquals(uin, me.getUin());
		assertEquals("Ally", me.getNickName());

		Result<NdMyUserInfoDetail> detail = new Result<NdMyUserInfoDetail>();
		// The call returns 0 at once, and the detail arrives later through the callback.
		assertEquals(0, nd.ndGetMyInfoDetail(game, detail));
		NdUserInfo mine = detail.await().data.getUserInfo();
		assertEquals(0, (int) detail.code);
		assertEquals("Ally", mine.getNickName());
		assertEquals(NdSex.Female, mine.getSex());
		assertEquals("1990", mine.getBornYear());
		assertEquals("7", mine.getBornDay());
		assertEquals("110100", mine.getCity());
		assertEquals("calm", mine.getEmotion());

		Result<NdUserInfo> other = new Result<NdUserInfo>();
		// Base info and emotion are asked for; points are not, so they stay null.
		nd.ndGetUserInfoDetail(bob, NdCommplatform.GET_USER_BASE_INFO | NdCommplatform.GET_USER_EMOTION, game, other);
		NdUserInfo his = other.await().data;
		assertEquals("Bobby", his.getNickName());
		assertEquals(NdSex.Male, his.getSex());
		assertEquals("sunny", his.getEmotion());
		assertNull(his.getPoint());

		other = new Result<NdUserInfo>();
		// Emotion alone leaves the base fields, such as the born year, null.
		nd.ndGetUserInfoDetail(bob, NdCommplatform.GET_USER_EMOTION, game, other);
		his = other.await().data;
		assertEquals("sunny", his.getEmotion());
		assertNull(his.getBornYear());
	}

	@Test
	public void needsALoginAndAnswersTheServersCodeForAnUnknownPlayer() {
		final NdCommplatform nd = NdCommplatform.getInstance();
		game = startGame();
		// Logout completes asynchronously, so the checks below wait until the platform reports it.
		nd.ndLogout(0, game);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !nd.isLogined();
			}
		});
		assertNull(nd.ndGetMyInfo());
		// With no login the call returns -11 directly, and no callback result is awaited.
		assertEquals(-11, nd.ndGetMyInfoDetail(game, new Result<NdMyUserInfoDetail>()));

		server.addAccount("carol", "secret3");
		loginAs(game, "carol", "secret3");
		Result<NdUserInfo> other = new Result<NdUserInfo>();
		nd.ndGetUserInfoDetail("999999", NdCommplatform.GET_USER_BASE_INFO, game, other);
		assertEquals(-10011, (int) other.await().code); // the stand-in's 11002 (no such player), mapped
		// On an error the callback gives no data.
		assertNull(other.data);
	}
}
