package android.webkit;

import android.content.Context;
import android.widget.AutoCompleteTextView;

/** Stands for the text field that older WebViews insert for input; Android 15 has no such class. */
public class WebTextView extends AutoCompleteTextView {

	public WebTextView(Context context) {
		super(context);
	}
}
