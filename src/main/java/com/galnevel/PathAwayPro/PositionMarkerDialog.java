package com.galnevel.PathAwayPro;

import android.os.Bundle;

/**
 * LineStyleItemDialog started without "dataType" previews the position marker and returns
 * dataIndex, dataSize and dataColor.
 */
public class PositionMarkerDialog extends LineStyleItemDialog {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.positionmarkerform);
	}
}
