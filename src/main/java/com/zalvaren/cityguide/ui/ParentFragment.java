/*
 * Keeps a stack of configs, one per child screen, and shows only the child for the top entry in
 * the R.id.child container, through the child fragment manager. A push first replaces the visible
 * child and records the config only if that succeeded. Up or Back pops the top entry and rebuilds
 * the previous child from its config. isPaused is set in onSaveInstanceState and cleared in
 * onCreate and onResume, and while it is set no transaction is made. The stack is saved under the
 * class's simple name and restored in onCreate. The Up arrow is enabled while more than one entry
 * remains, and subclasses supply the root fragment and the conversions between configs and
 * fragments.
 */
package com.zalvaren.cityguide.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvaren.cityguide.MainNavigationActivity;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.ui.helper.ChildFragmentContext;
import com.zalvaren.cityguide.ui.helper.CityAppFragment;

import java.util.Collection;
import java.util.List;
import java.util.Stack;

/**
 * A parent fragment is responsible for showing and managing child fragment.
 * 
 */
public abstract class ParentFragment<T> extends Fragment implements CityAppFragment {

	/**
	 * A context handed to the next child exactly once through getAndRemoveChildFragmentContext.
	 */
	private ChildFragmentContext fragmentContext;

	/*
	 * Central card stack
	 */
	private Stack<T> childStack = new Stack<T>();

	/*
	 * Currently active child fragment
	 */
	private ChildFragment<?> currentActiveChild;
	
	/*
	 * Flag to mark the parent fragment as paused - in this case it cannot
	 * replace a fragment
	 */
	private boolean isPaused = false;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Fragment transactions committed after state is saved throw IllegalStateException in
		// Android, so replaceFragment is blocked from here on.
		isPaused = true;
		outState.putSerializable(getClass().getSimpleName(), childStack);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isPaused = false;
		if (savedInstanceState != null) {
			// Clearing first keeps entries from being duplicated when the instance object itself
			// is reused, and the key matches the one written in onSaveInstanceState.
			childStack.clear();
			childStack.addAll((Collection<? extends T>) savedInstanceState
					.getSerializable((getClass().getSimpleName())));
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isPaused = false;
	}
	
	protected void replaceStack(List<T> newStack) {
		childStack.removeAllElements();
		childStack.addAll(newStack);
	}

	protected void clearStack() {
		childStack.removeAllElements();
	}

	public boolean isFragmentStackEmpty() {
		return childStack.isEmpty();
	}

	public void pushChildFragment(ChildFragment<?> childFragment, T newChildConfig) {
		// Only allow fragment push when fragment is still attached
		if (isAdded()) {
			childFragment.setParent(this);
			// The config is recorded only after a successful replace, so while paused the stack
			// and the visible child stay in step.
			if (replaceFragment(childFragment)) {
				childStack.push(newChildConfig);
				checkForUpArrow();
			}
		}
	}

	public void replaceTopFragment(ChildFragment<?> childFragment, T newChildConfig) {
		// While paused nothing is replaced, so the top config stays.
		if (isAdded() && !isPaused) {
			// Pop and push keep the stack size unchanged. The stack must not be empty, because pop
			// on an empty Stack throws EmptyStackException.
			childStack.pop();
			pushChildFragment(childFragment, newChildConfig);
		}
	}

	public boolean showStackTopFragment() {
		boolean ret = false;
		if (isAdded()) {
			// peek requires a non-empty stack. Returns false when detached or paused.
			ChildFragment<?> childFragment = getFragmentFromConfig(childStack.peek());
			childFragment.setParent(this);
			ret = replaceFragment(childFragment);
		}
		return ret;
	}
	
	/**
	 * No config is recorded, so Up from this child pops the entry beneath it. Example: with stack
	 * [A, B], showing C and pressing Up pops B and shows A.
	 */
	public void showOutofStackFragment(ChildFragment<?> childFragment) {
		if (isAdded()) {
			childFragment.setParent(this);
			replaceFragment(childFragment);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.parent_fragment, container,
				false);
	}

	/**
	 * commit schedules the transaction asynchronously, but the active child is updated at once, so
	 * title, back and refresh calls already go to the new child.
	 */
	private boolean replaceFragment(ChildFragment<?> childFragment) {
		boolean fragmentReplaced = false;
		if (!isPaused) {
			FragmentTransaction ft = getChildFragmentManager()
					.beginTransaction();
			ft.replace(R.id.child, childFragment);
			ft.commit();
			setCurrentActiveChild(childFragment);
			checkForUpArrow();
			fragmentReplaced = true;
		}
		return fragmentReplaced;
	}

	/**
	 * The first call returns the pending context, or a None context if none was set; the stored
	 * context is then reset to None, so a second call gets None.
	 */
	public ChildFragmentContext getAndRemoveChildFragmentContext() {
		ChildFragmentContext temp = fragmentContext;
		if (temp == null) {
			temp = getEmptyContext();
		}
		fragmentContext = getEmptyContext();
		return temp;
	}

	private static ChildFragmentContext getEmptyContext() {
		return new ChildFragmentContext() {
			@Override
			public ChildFragmentContextType getContextType() {
				return ChildFragmentContextType.None;
			}
		};
	}

	public void setFragmentContext(ChildFragmentContext fragmentcontext) {
		fragmentContext = fragmentcontext;
	}

	protected abstract ChildFragment<?> getFragmentFromConfig(T config);

	protected abstract ChildFragment<?> getTopFragment();

	protected abstract T updateFragmentConfig(ChildFragment<?> fragment);

	/**
	 * Swaps the top entry for a config rebuilt from the given fragment; requires a non-empty
	 * stack.
	 */
	protected void replaceTopFragmentConfig(ChildFragment<?> fragment) {
		childStack.pop();
		childStack.add(updateFragmentConfig(fragment));
	}

	private void setCurrentActiveChild(ChildFragment<?> currentActiveChild) {
		this.currentActiveChild = currentActiveChild;
	}

	protected ChildFragment<?> getCurrentActiveChild() {
		return currentActiveChild;
	}

	@Override
	public String getFragmentTitle() {
		String ret = "";
		if (isAdded()) {
			ChildFragment<?> fragment = currentActiveChild;
			if ((fragment instanceof CityAppFragment)) {
				ret = fragment.getFragmentTitle();
			}
		}
		return ret;
	}

	@Override
	public boolean checkUpArrow() {
		boolean ret = false;
		if (isAdded()) {
			ChildFragment<?> childFragment = currentActiveChild;
			if (childFragment instanceof CityAppFragment) {
				// The parent sets the arrow from the stack size only when the child does not
				// handle the arrow itself. The result is true whenever the parent is attached.
				if (!childFragment.checkUpArrow()) {
					checkForUpArrow();
				}
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * Checks if we should turn on arrow or not
	 */
	private void checkForUpArrow() {
		if (isAdded()) {
			MainNavigationActivity activity = (MainNavigationActivity) getActivity();
			// The action bar is changed only when this parent is the activity's current fragment.
			// Example: a stack of two entries enables the Up arrow and a stack of one disables it.
			if (activity.isCurrentFragment(this)) {
				activity.getSupportActionBar().setDisplayHomeAsUpEnabled(
						childStack.size() > 1);
			}
		}
	}

	@Override
	public void requestRefresh(RefreshType type) {
		if (isAdded()) {
			ChildFragment<?> fragment = currentActiveChild;
			if (fragment instanceof CityAppFragment) {
				fragment.requestRefresh(type);
			}
		}
	}

	@Override
	public boolean onBackPressed() {
		boolean ret = false;
		if (isAdded()) {
			ChildFragment<?> fragment = currentActiveChild;
			// Back goes to the child first and falls back to Up navigation.
			ret = fragment.onBackPressed();
			if (!ret) {
				ret = onUpPressed();
			}
		}
		return ret;
	}

	@Override
	public boolean onUpPressed() {
		boolean ret = false;
		if (isAdded()) {
			ChildFragment<?> fragment = currentActiveChild;
			// The last stack entry is never left popped: with one entry, Up returns false and the
			// entry is put back.
			ret = fragment.onUpPressed();
			if (!ret) {
				if (!childStack.isEmpty()) {
					// Pop the current fragment
					T topObject = childStack.pop();
					if (!childStack.isEmpty()) {
						/*
						 * If the previous fragment cannot be shown, the popped
						 * config is put back on the stack
						 */
						if (!showStackTopFragment()) {
							// Showing fails while paused or detached. The popped config is
							// restored, but the result is still true.
							childStack.push(topObject);
						}
						ret = true;
					} else {
						childStack.push(topObject);
					}
				}
			} else {
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public void onTabReselect() {
		// Reselecting the tab that is already current resets it to its root screen.
		if (isAdded() && ((MainNavigationActivity) getActivity()).isCurrentFragment(this)) {
			showTopFragmentAndClearStack();
		}
	}

	public void showTopFragmentAndClearStack() {
		if (isAdded()) {
			// If replaceFragment refuses because the parent is paused, no config is pushed and the
			// stack stays empty.
			clearStack();
			ChildFragment<?> topFragment = getTopFragment();
			pushChildFragment(topFragment, updateFragmentConfig(topFragment));
		}
	}

	@Override
	public void onTabUnselect() {
		if (isAdded()) {
			ChildFragment<?> fragment = currentActiveChild;
			if (fragment instanceof CityAppFragment) {
				fragment.onTabUnselect();
			}
		}
	}
}
