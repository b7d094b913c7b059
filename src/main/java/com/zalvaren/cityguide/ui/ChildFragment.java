/*
 * Base class for fragments shown inside a ParentFragment. It holds the parent link and a generic
 * type value and supplies the CityAppFragment defaults. onResume and onOptionsItemSelected both
 * ask the activity whether the parent is the current fragment. They use the answer to decide
 * whether to set the action bar title or how to route menu items. Navigation hooks return false by
 * default, so the parent's handling takes over unless a subclass overrides them.
 */
package com.zalvaren.cityguide.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.zalvaren.cityguide.MainNavigationActivity;
import com.zalvaren.cityguide.R;
import com.zalvaren.cityguide.ui.helper.CityAppFragment;

public abstract class ChildFragment<T> extends Fragment implements CityAppFragment
{
    /**
     * Owning container; null until setParent is called.
     */
    private ParentFragment<?> fragmentParent;
    /**
     * Type value of the subclass's choice, such as an explore fragment type, which subclasses read
     * to pick loading and search behaviour.
     */
    private T fragmentType;

    public ChildFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        //only sets ActionBar Title if the Fragment is shown
        if (isAdded() && ((MainNavigationActivity) getActivity())
                .isCurrentFragment(getParent()))
        {
            setActionBarTitle(getFragmentTitle());
        }
    }


    public void setParent(ParentFragment<?> fragment)
    {
        this.fragmentParent = fragment;
    }

    public ParentFragment<?> getParent()
    {
        return this.fragmentParent;
    }

    /**
     * Builds a spacer as tall as the action bar in the app background colour. Its list layout
     * params let it be added as a list header. Returns null when the fragment is not added.
     */
    protected View generateDummyTopElement()
    {
        FrameLayout layout = null;
        if (isAdded())
        {
            layout = new FrameLayout(getActivity());
            layout.setBackgroundColor(getResources().getColor(R.color.app_background));
            layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    ((MainNavigationActivity) getActivity()).getActionBarHeight()));
        }
        return layout;
    }

    /**
     * A null view does nothing. The input method service is looked up through getActivity, so the
     * fragment must be attached.
     */
    protected void hideKeyboard(View view)
    {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        if (view != null)
        {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    protected void setActionBarTitle(String title)
    {
        if (isAdded())
        {
            ((MainNavigationActivity) getActivity()).getSupportActionBar().setTitle(title);
        }
    }

    public T getFragmentType()
    {
        return fragmentType;
    }

    public void setFragmentType(T type)
    {
        this.fragmentType = type;
    }
    public MainNavigationActivity getMainNavigationActivity()
    {
        return (MainNavigationActivity)getActivity();
    }

    @Override
    public void requestRefresh(RefreshType refreshCall)
    {
        //not supported
    }

    @Override
    public String getFragmentTitle()
    {
        return this.getClass().getSimpleName();
    }

    @Override
    public boolean onBackPressed()
    {
        return false;
    }

    /**
     * When this fragment's parent is not current, any item is treated as up for this fragment.
     * Otherwise only the home item is handled, by forwarding it to the parent's onUpPressed.
     * Anything else returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (isAdded())
        {
            if (!((MainNavigationActivity)getActivity()).isCurrentFragment(getParent()))
            {
                return onUpPressed();
            }
            // Handle item selection
            switch (item.getItemId())
            {
                case android.R.id.home:
                    return fragmentParent.onUpPressed();
            }
        }
        return false;
    }

    @Override
    public boolean onUpPressed()
    {
        return false;
    }

    /**
     * Hides the up arrow and returns false; subclasses that need the arrow override this.
     */
    @Override
    public boolean checkUpArrow()
    {
        if (isAdded())
        {
            ((MainNavigationActivity) getActivity()).getSupportActionBar()
                    .setDisplayHomeAsUpEnabled(false);
        }
        return false;
    }

    @Override
    public void onTabReselect()
    {
        //override in child fragments when necessary
    }

    @Override
    public void onTabUnselect()
    {
        //override in child fragments when necessary
    }
}
