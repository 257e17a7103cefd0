/*
 * Shows the share screen inside NewHomeActivity, retitling its action bar and hiding its picture
 * and sign-out button, and on the button tap sends a fixed text through the system chooser.
 */
package com.zenlemex.app2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnora.app.R;

/**
 * Shares a short text about the app through the system's chooser. Must be hosted by
 * NewHomeActivity.
 */
public class ShareFragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The casts below throw ClassCastException if any other activity hosts this fragment.
		View view = inflater.inflate(R.layout.share_fragment, container, false);

		((NewHomeActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.share));
		((NewHomeActivity) getActivity()).setProfilePicVisibility(View.GONE);
		((NewHomeActivity) getActivity()).setSignOutButtonVisibility(View.GONE);

		view.findViewById(R.id.btnShare).setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text));
		// createChooser makes the system show the picker on every tap, titled with the share
		// string, instead of using a remembered default app.
		startActivity(Intent.createChooser(send, getResources().getString(R.string.share)));
	}
}
