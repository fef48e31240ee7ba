/*
 * A menu screen with three buttons, each asking listener to switch to one module: live view,
 * importing into the editor, or the gallery. Clicks do nothing while listener is null.
 * ClassicAdapter sets the listener when it wires this fragment.
 */
package com.garralio.trollphoto;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.Button;

public class ClassicFragment extends TrollFragment {

	public interface ClassicListener {
		public void requestModule(Class<?> mClass);
	}

	public ClassicListener listener = null;
	View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.classic_frag, container, false);

		Button b = (Button) view.findViewById(R.id.btnLive);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.requestModule(LiveViewFragment.class);
				}
			}
		});

		b = (Button) view.findViewById(R.id.btnImport);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.requestModule(TrollEditFragment.class);
				}
			}
		});

		b = (Button) view.findViewById(R.id.btnGallery);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.requestModule(GalleryFragment.class);
				}
			}
		});

		return view;
	}
}
