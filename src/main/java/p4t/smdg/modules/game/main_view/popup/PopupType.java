/*
 * Integer codes for the two popup kinds, compared with == in PopupModel.
 */
package p4t.smdg.modules.game.main_view.popup;

public class PopupType
{
    public static int VIEWS = 2;
    public static int ONLINE = 4;
}
