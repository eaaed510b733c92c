package com.nd.commplatform.example;

import static org.junit.Assert.assertEquals;

import com.nd.commplatform.PlatformTest;

import org.junit.Test;

/**
 * Runs the example game against the stand-in server and prints what start-up answered
 * (README: mvn -B test -Dtest=ExampleGameTest).
 */
public class ExampleGameTest extends PlatformTest {

	@Test
	public void startsAndPrintsTheInitResult() {
		ExampleGame game = startGame();
		System.out.println("ndInit answered " + game.ndInitResult + "; start-up finished with code " + game.initResult);
		// Unboxing fails while the result is still null, so this also checks that start-up
		// reported.
		assertEquals(0, game.initResult.intValue());
	}
}
