package p4t.smdg.core.droid.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import java.util.Map;

/*
 * AutoCompleteTextView whose rows are maps; a picked row shows its "name".
 */
public class CustomAutoCompleteTextView extends AutoCompleteTextView {

    public CustomAutoCompleteTextView(Context context) {
        super(context);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        return String.valueOf(((Map) selectedItem).get("name"));
    }
}
