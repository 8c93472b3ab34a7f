/*
 * JUnit 3 test case for the super game manager, with one test method that makes no assertions.
 */
package p4t.smdg.modules.super_game;

import junit.framework.TestCase;

public class SuperGameManagerTest extends TestCase
{
	public void testClearGame()	throws Exception
	{
	}
}
