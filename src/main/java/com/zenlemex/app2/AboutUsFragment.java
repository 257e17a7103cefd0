/*
 * Shows the About screen as collapsible sections, each opened and closed by tapping its title.
 * onCreateView inflates the layout and adjusts the host activity's action bar. It then finds the
 * seven title views and their sections, loads three local HTML assets into web views and marks
 * every title selected. onClick uses each title's selected flag as its toggle state: a selected
 * title expands its section and clears the flag, and an unselected one collapses it and sets the
 * flag.
 */
package com.zenlemex.app2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlemex.app.constances.UTILS;
import com.calnora.app.R;

/**
 * The fragment is itself the click listener for all seven titles, so a single switch on the view
 * id routes every tap.
 */
public class AboutUsFragment extends Fragment implements View.OnClickListener {

	private RelativeLayout rlAboutTdgCompany;
	private RelativeLayout rlLegal;
	private RelativeLayout rlContactUs;
	private RelativeLayout rlFollowUs;
	private TextView txtTdgCompanyTitle;
	private TextView txtLegalTitle;
	private TextView txtContactUs;
	private TextView txtFollowUs;
	private TextView txtTermsAndConditionTitle;
	private TextView txtPrivacyPolicyTitle;
	private TextView txtEulaTitle;
	private WebView txtTermsAndConditionDescription;
	private WebView txtPrivacyPolicyDescription;
	private WebView txtEulaDescription;

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.about_us_fragment, container, false);
		((NewHomeActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.about));
		((NewHomeActivity) getActivity()).setProfilePicVisibility(View.GONE);
		((NewHomeActivity) getActivity()).setSignOutButtonVisibility(View.GONE);
		// The four layouts and three web views are the sections that onClick expands and
		// collapses; the text views are their tappable headers.
		rlAboutTdgCompany = (RelativeLayout) view.findViewById(R.id.rlAboutTdgCompany);
		rlLegal = (RelativeLayout) view.findViewById(R.id.rlLegal);
		rlContactUs = (RelativeLayout) view.findViewById(R.id.rlContactUs);
		rlFollowUs = (RelativeLayout) view.findViewById(R.id.rlFollowUs);
		txtTdgCompanyTitle = (TextView) view.findViewById(R.id.txtTdgCompanyTitle);
		txtLegalTitle = (TextView) view.findViewById(R.id.txtLegalTitle);
		txtContactUs = (TextView) view.findViewById(R.id.txtContactUs);
		txtFollowUs = (TextView) view.findViewById(R.id.txtFollowUs);

		txtTermsAndConditionTitle = (TextView) view.findViewById(R.id.txtTermsAndConditionTitle);
		txtPrivacyPolicyTitle = (TextView) view.findViewById(R.id.txtPrivacyPolicyTitle);
		txtEulaTitle = (TextView) view.findViewById(R.id.txtEulaTitle);

		txtTermsAndConditionTitle.setOnClickListener(this);
		txtPrivacyPolicyTitle.setOnClickListener(this);
		txtEulaTitle.setOnClickListener(this);

		txtTermsAndConditionDescription = (WebView) view.findViewById(R.id.txtTermsAndConditionDescription);
		// The content comes from the app's assets folder, so these texts load without network
		// access.
		txtTermsAndConditionDescription.loadUrl("file:///android_asset/terms_and_condition.html");
		txtPrivacyPolicyDescription = (WebView) view.findViewById(R.id.txtPrivacyPolicyDescription);
		txtPrivacyPolicyDescription.loadUrl("file:///android_asset/privacy_policy.html");
		txtEulaDescription = (WebView) view.findViewById(R.id.txtEulaDescription);
		txtEulaDescription.loadUrl("file:///android_asset/about_company.html");

		txtTdgCompanyTitle.setOnClickListener(this);
		txtLegalTitle.setOnClickListener(this);
		txtContactUs.setOnClickListener(this);
		txtFollowUs.setOnClickListener(this);
		
		// Every title starts selected, so the first tap on any title calls UTILS.expand on its
		// section; a title that started unselected would collapse on its first tap instead.
		txtTdgCompanyTitle.setSelected(true);
		txtLegalTitle.setSelected(true);
		txtContactUs.setSelected(true);
		txtFollowUs.setSelected(true);
		txtTermsAndConditionTitle.setSelected(true);
		txtPrivacyPolicyTitle.setSelected(true);
		txtEulaTitle.setSelected(true);
		

		return view;
	}

	@Override
	public void onClick(View v) {
		// Every case uses the same toggle. A new section needs its title listener set in
		// onCreateView, an initial setSelected(true) and a matching case here.
		switch (v.getId()) {
		case R.id.txtTdgCompanyTitle:

			// Example: after onCreateView the flag is true, so the first tap expands
			// rlAboutTdgCompany and clears the flag; the second tap finds it false, collapses the
			// section and sets the flag again.
			if (txtTdgCompanyTitle.isSelected()) {
				UTILS.expand(rlAboutTdgCompany);
				txtTdgCompanyTitle.setSelected(false);
			} else {
				UTILS.collapse(rlAboutTdgCompany);
				txtTdgCompanyTitle.setSelected(true);
			}

			break;
		case R.id.txtLegalTitle:

			if (txtLegalTitle.isSelected()) {
				UTILS.expand(rlLegal);
				txtLegalTitle.setSelected(false);
			} else {
				UTILS.collapse(rlLegal);
				
				txtLegalTitle.setSelected(true);
			}
			

			break;
		// The three legal entries toggle their web views directly rather than a wrapping layout.
		case R.id.txtTermsAndConditionTitle:

			if (txtTermsAndConditionTitle.isSelected()) {
				UTILS.expand(txtTermsAndConditionDescription);
				txtTermsAndConditionTitle.setSelected(false);
			} else {
				UTILS.collapse(txtTermsAndConditionDescription);
				txtTermsAndConditionTitle.setSelected(true);
			}
			

			break;
		case R.id.txtPrivacyPolicyTitle:

			if (txtPrivacyPolicyTitle.isSelected()) {
				UTILS.expand(txtPrivacyPolicyDescription);
				txtPrivacyPolicyTitle.setSelected(false);
			} else {
				UTILS.collapse(txtPrivacyPolicyDescription);
				txtPrivacyPolicyTitle.setSelected(true);
			}
			

			break;
		case R.id.txtEulaTitle:

			if (txtEulaTitle.isSelected()) {
				UTILS.expand(txtEulaDescription);
				txtEulaTitle.setSelected(false);
			} else {
				UTILS.collapse(txtEulaDescription);
				txtEulaTitle.setSelected(true);
			}
			

			break;
		case R.id.txtContactUs:

			if (txtContactUs.isSelected()) {
				UTILS.expand(rlContactUs);
				txtContactUs.setSelected(false);
			} else {
				UTILS.collapse(rlContactUs);
				txtContactUs.setSelected(true);
			}

			break;
		case R.id.txtFollowUs:

			if (txtFollowUs.isSelected()) {
				UTILS.expand(rlFollowUs);
				txtFollowUs.setSelected(false);
			} else {
				UTILS.collapse(rlFollowUs);
				txtFollowUs.setSelected(true);
			}

			break;

		// Taps from any other view are ignored.
		default:
			break;
		}

	}

}
