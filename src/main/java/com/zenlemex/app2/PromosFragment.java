/*
 * Inflates the promos layout. While creating its view, it sets the host's action-bar title to the
 * promos string and hides the profile picture and the sign-out button. It casts getActivity() to
 * NewHomeActivity, so it works only inside that activity.
 */
package com.zenlemex.app2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnora.app.R;

public class PromosFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.promos_fragment, container, false);
		
		((NewHomeActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.promos));
		((NewHomeActivity) getActivity()).setProfilePicVisibility(View.GONE);
		((NewHomeActivity) getActivity()).setSignOutButtonVisibility(View.GONE);

		return view;
	}

}
