/*
 * A RelativeLayout that carries the PopupObject it shows, so code holding the view can reach that
 * popup's user, type and bitmap. The three constructors pass straight to RelativeLayout, so it can
 * be built in code or inflated from XML.
 */
package p4t.smdg.modules.game.main_view.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PopupItemLayout extends RelativeLayout
{
    private PopupObject popUpObject = null;
    
    public PopupItemLayout(Context context)
    {
        super(context);
    }

    public PopupItemLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PopupItemLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public PopupObject getPopUpObject()
    {
        return popUpObject;
    }

    public void setPopUpObject(PopupObject popUpObject)
    {
        this.popUpObject = popUpObject;
    }
}
