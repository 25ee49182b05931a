package app.access;

import base.BaseFragment;

/**
 * The list of instances to pick from, a root screen of the login.
 */
public class InstanceListFragment extends BaseFragment {
}
