/*
 * Dialog shown with the MaterialDialogSheet style; only the first context is passed on to Dialog.
 */
package com.galnevel.PathAwayPro;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

	public class GotoPointHtml extends Dialog {
		
		public GotoPointHtml(Context context, final Context fContext, final Bundle b) {
			super(context, R.style.MaterialDialogSheet);
		}
		
		public void setDialogResult(OnDialogResult dialogResult){
		}
		
	}
