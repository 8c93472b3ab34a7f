/*
 * String keys for popup and status event types.
 */
package p4t.smdg.modules.game.main_view.popup;

public class SubType
{
	public static final String POP_UP_EVENT = "popUpEvent";
	public static final String ONLINE_EVENT = "userOnline";
	public static final String SEE_YOU = "seeYou";
}
