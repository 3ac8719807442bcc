/*
 * Dialog subclass shown with the MaterialDialogSheet style, built from a context and a trap-data
 * bundle, with a result-callback setter.
 */
package com.galnevel.PathAwayPro;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public class SelectTrapCondition
	extends Dialog
{

	public SelectTrapCondition(Context context, Bundle pTrapData)
	{
		super(context, R.style.MaterialDialogSheet);
	}
	
    public void setDialogResult(OnDialogResult dialogResult){
    }

    
}
