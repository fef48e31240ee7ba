/*
 * A Fragment base with an empty saveState hook and a detector thread field.
 */
package com.garralio.trollphoto;

import android.os.Bundle;

import org.holoeverywhere.app.Fragment;

public class TrollFragment extends Fragment {
	
	public void saveState(Bundle outState) {
	}

	
	protected FaceDetectorThread detectorThread;
}
