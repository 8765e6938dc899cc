/*
 * Bare dialog that applies the full-screen style and sets no content itself.
 */
package com.ralrilia.filmfly.base.dialog;

import android.app.Dialog;
import android.content.Context;

import com.ralrilia.filmfly.R;

public class FullSearchCityDialog extends Dialog{
	
	public FullSearchCityDialog(Context context) {
		super(context,R.style.FullDialogStyle);
	}

	
}
