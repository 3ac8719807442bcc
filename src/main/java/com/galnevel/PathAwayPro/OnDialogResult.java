package com.galnevel.PathAwayPro;

import android.os.Bundle;

/**
 * Receives the result Bundle of a dialog set up with setDialogResult.
 */
public interface OnDialogResult {
	void finish(Bundle result);
}
