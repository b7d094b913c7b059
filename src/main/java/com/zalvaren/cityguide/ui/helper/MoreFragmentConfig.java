package com.zalvaren.cityguide.ui.helper;

import com.zalvaren.cityguide.ui.ChildFragment;
import com.zalvaren.cityguide.ui.CreditsFragment;
import com.zalvaren.cityguide.ui.MoreCitiesFragment;
import com.zalvaren.cityguide.ui.MoreMainFragment;
import com.zalvaren.cityguide.ui.SoftwareLicensesFragment;
import com.zalvaren.cityguide.ui.UpdateFragment;

import java.io.Serializable;

/**
 * Stores all information to create a more fragments of any kind.
 */
public class MoreFragmentConfig implements Serializable {

	/** ID for versioning when saving instance states. */
	private static final long serialVersionUID = 1L;

	/** Fragment type to be shown */
	private MoreFragmentType fragmentType;

	public static ChildFragment<MoreFragmentType> getInstanceFromConfig(final MoreFragmentConfig cfg)
	{
		ChildFragment<MoreFragmentType> fragment;
		// A null fragmentType throws here; every listed type maps to its own fragment and
		// MainScreen is the default.
		switch (cfg.fragmentType) {
		case MainScreen:
			fragment = new MoreMainFragment();
			break;
		case Update:
			fragment = new UpdateFragment();
			break;
		case Cities:
			fragment = new MoreCitiesFragment();
			break;
		case Credits:
			fragment = new CreditsFragment();
			break;
		case SoftwareLicenses:
			fragment = new SoftwareLicensesFragment();
			break;
		default:
			fragment = new MoreMainFragment();
			break;
		}
		// The type is set on the fragment so that generateConfig() can read it back when the
		// fragment's state is saved.
		fragment.setFragmentType(cfg.fragmentType);

		return fragment;
	}

	public static MoreFragmentConfig generateConfig(final ChildFragment<MoreFragmentType> fragment)
	{
		final MoreFragmentConfig cfg = new MoreFragmentConfig();
		cfg.fragmentType = fragment.getFragmentType();
		return cfg;
	}

	/**
	 * Available types of fragments, which are shown in the more part
	 */
	public static enum MoreFragmentType {
		/**
		 * Kept in a Serializable config, so renaming or removing a constant breaks configs already
		 * saved under the old name.
		 */
		MainScreen,
		Update,
		Cities,
		Credits,
		SoftwareLicenses,
	}

}
