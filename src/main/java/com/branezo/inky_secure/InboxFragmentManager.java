/*
 * Each instance describes one inbox page: its fragment, a tag name, its page type, its view mode,
 * a title and a full-screen flag. showFragment commits a replace transaction into the right
 * container for dual-pane detail pages and into the single container otherwise, then records the
 * page on the activity's fragment back stack. It also pushes the page onto two static stacks, of
 * page types and of titles, which every instance shares. The pop methods undo all three together.
 * setActivity must run before any showing or popping, and saveStacks and restoreStacks carry the
 * shared stacks across activity recreation.
 */
package com.branezo.inky_secure;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Stack;

public class InboxFragmentManager {
    private Fragment fragment;
    private AppCompatActivity activity;
    /**
     * Serves as the fragment transaction tag, as the fragment back stack entry name and as the
     * prefix of this page's saved-state keys.
     */
    private String fragmentName;
    private FragmentListener listener;
    private boolean fullScreen;
    private PageType pageType;
    private ViewMode viewMode;
    private String actionBarTitle = "";

    private static String locationKey = "FragmentLocation";
    private static String nameKey = "FragmentName";
    private static String fullScreenKey = "FullScreen";
    private static String titleKey = "ActionBarTitle";
    private static String fragmentPageKey = "FragmentPage";
    /**
     * Shared by every instance for the life of the process; one entry is pushed per shown page, so
     * it mirrors the fragment back stack only while every push and pop goes through this class.
     */
    private static Stack<PageType> backStack = new Stack<PageType>();

    // Titles of the pages pushed on the back stack, in order.
    private static Stack<String> titleStack = new Stack<>();

    /**
     * Set by setActivity, so it refers to whichever instance was given an activity most recently;
     * removeTopPage goes through it.
     */
    private static InboxFragmentManager instance;

    /**
     * Passed by updateInboxLayout to InboxPage.showComposeButton.
     */
    public boolean visible;

    public InboxFragmentManager() {
        visible = true;
    }

    /**
     * Returns the entry just below the top: for [HOME_PAGE, MESSAGE_LIST, MESSAGE] it gives
     * MESSAGE_LIST, and with fewer than two entries it gives UNDEFINED.
     */
    public static PageType previousPageType() {
        return backStack.size() > 1 ? backStack.get(backStack.size() - 2) : PageType.UNDEFINED;
    }

    public static PageType currentPageType() {
        return backStack.size() > 0 ? backStack.peek() : PageType.UNDEFINED;
    }

    public static int stackSize() {
        return backStack.size();
    }

    /**
     * Both stacks are written bottom to top as string lists, page types by their enum names, so
     * restoreStacks can push them back in the same order.
     */
    public static void saveStacks(Bundle outState) {
        ArrayList<String> strings = new ArrayList<>(backStack.size());
        for(PageType type : backStack) {
            strings.add(type.toString());
        }
        outState.putStringArrayList("InboxFragmentBackStackPages", strings);

        ArrayList<String> titleStrings = new ArrayList<>(titleStack.size());
        for(String type : titleStack) {
            titleStrings.add(type);
        }
        outState.putStringArrayList("InboxFragmentToolbarTitleStack", titleStrings);
    }

    /**
     * Updates the shown toolbar title as well as the stack, so the toolbar always shows the newest
     * pushed title.
     */
    private void pushTitle(String title) {
        titleStack.push(title);
        InboxPage.getPrimaryToolbar().setTitle(title);
    }

    /**
     * Each stack is replaced only when its list is present in the Bundle, and PageType.valueOf
     * throws IllegalArgumentException for a saved name that no longer matches an enum constant.
     */
    public static void restoreStacks(@Nullable Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            ArrayList<String> strings = savedInstanceState.getStringArrayList("InboxFragmentBackStackPages");
            ArrayList<String> titleStrings = savedInstanceState.getStringArrayList("InboxFragmentToolbarTitleStack");
            if(strings != null) {
                backStack.clear();
                for(String string : strings) {
                    backStack.push(PageType.valueOf(string));
                }
            }

            if(titleStrings != null) {
                titleStack.clear();
                for(String title : titleStrings) {
                    titleStack.push(title);
                }
            }

            if(titleStack.size() > 0) {
                Toolbar toolbar = InboxPage.getPrimaryToolbar();
                if(toolbar != null) {
                    toolbar.setTitle(titleStack.peek());
                }
            }
        }
    }

    public static void clearStacks() {
        backStack.clear();
        titleStack.clear();
    }

    /**
     * Pops the title before the page type; popTitle always keeps the bottom title, while an empty
     * page stack makes pop throw EmptyStackException.
     */
    public static PageType popPageType() {
        popTitle();
        return backStack.pop();
    }

    /**
     * Keys carry the fragmentName prefix so several managers can share one Bundle, e.g. name
     * "Inbox" writes "InboxFragmentLocation", "InboxFragmentName" and so on.
     */
    public void saveInstanceState(Bundle outState) {
        outState.putSerializable(fragmentName + locationKey, viewMode);
        outState.putString(fragmentName + nameKey, fragmentName);
        outState.putString(fragmentName + titleKey, actionBarTitle);
        outState.putSerializable(fragmentName + fragmentPageKey, pageType);
        outState.putBoolean(fragmentName + fullScreenKey, fullScreen);
    }

    public void setFragment(Fragment fragment) {this.fragment = fragment;}
    /**
     * Besides storing the activity, makes this the instance that removeTopPage acts on.
     */
    public void setActivity(AppCompatActivity activity) {this.activity = activity; instance = this;}
    public void setPageType(PageType pageType) {this.pageType = pageType;}
    public void setViewMode(ViewMode viewMode) {this.viewMode = viewMode;}
    public void setFragmentName(String fragmentName) {this.fragmentName = fragmentName;}
    public void setFullScreen(boolean fullScreen) {this.fullScreen = fullScreen;}

    /**
     * Keys are looked up with the current fragmentName, so setFragmentName must be called with the
     * same name before restoring, or nothing is found.
     */
    public void restoreInstanceState(@Nullable Bundle inState) {
        if(inState != null) {
            if (inState.containsKey(fragmentName + locationKey)) {
                viewMode = (ViewMode) inState.getSerializable(fragmentName + locationKey);
            }
            if (inState.containsKey(fragmentName + nameKey)) {
                fragmentName = inState.getString(fragmentName + nameKey);
            }
            if (inState.containsKey(fragmentName + titleKey)) {
                actionBarTitle = inState.getString(fragmentName + titleKey);
            }
            if (inState.containsKey(fragmentName + fragmentPageKey)) {
                pageType = (PageType) inState.getSerializable(fragmentName + fragmentPageKey);
            }
            if (inState.containsKey(fragmentName + fullScreenKey)) {
                fullScreen = inState.getBoolean(fragmentName + fullScreenKey);
            }
        }
    }

    public void setActionBarTitle(String title) { actionBarTitle = title;}

    /**
     * A transaction is needed when the fragment is not found by its tag, is not the top page type,
     * has no attached view, or sits in the wrong container for the current pane mode. isExisting
     * forces a transaction even when none of these hold.
     */
    public void showFragment(boolean isExisting) {
        try {
            boolean dualPane = InboxPage.isDualPane();

            boolean needsShow = false;

            // Check if fragment was previously shown
            Fragment frag = activity.getSupportFragmentManager().findFragmentByTag(fragmentName);
            if (frag == null || currentPageType() != pageType) {
                needsShow = true;
            } else {
                // If existing, check if it's showing in the viewMode we want and it's visible
                View view = frag.getView();
                if (view != null && view.getParent() != null) {
                    // E.g. a detail fragment left in the right container after the layout switched
                    // to single pane must be moved into the single container.
                    int parentId = ((ViewGroup) view.getParent()).getId();
                    if (parentId == R.id.inbox_right_container && !dualPane) {
                        // Single pane mode, but the fragment is in the detail frame
                        needsShow = true;
                    } else if (parentId == R.id.inbox_single_container && dualPane && viewMode == ViewMode.DETAIL) {
                        // Dual pane detail mode, but the fragment is in the main frame
                        needsShow = true;
                    }
                }
                else {
                    needsShow = true;
                }
            }

            // Let the main frame fill the available width
            if (fullScreen && dualPane) {
                // Requires the single container to be a FrameLayout inside a LinearLayout; a
                // different layout throws ClassCastException, which the catch below logs.
                FrameLayout container = (FrameLayout) activity.findViewById(R.id.inbox_single_container);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                container.setLayoutParams(params);
            }
            // Set the left frame to its minimum width
            else if (dualPane) {
                LinearLayout container = (LinearLayout) activity.findViewById(R.id.inbox_left_container);
                ViewGroup.LayoutParams params = container.getLayoutParams();
                // getDimension returns pixels as a float, and the cast drops any fraction.
                params.width = (int) activity.getResources().getDimension(R.dimen.inbox_min_left_width);
                container.setLayoutParams(params);

            }

            // If we're changing views or view modes, display the fragment...
            if (needsShow || isExisting) {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                if (isExisting) {
                    // Argument order is enter, exit, pop-enter, pop-exit; an existing page fades
                    // in with no exit animation for the page it replaces.
                    transaction.setCustomAnimations(R.anim.fade_in, 0, R.anim.no_animation, 0);
                } else {
                    transaction.setCustomAnimations(R.anim.fade_in, R.anim.slide_in, R.anim.no_animation, R.anim.no_animation);
                }

                if (viewMode == ViewMode.DETAIL && dualPane) {
                    transaction.replace(R.id.inbox_right_container, fragment, fragmentName);
                } else {
                    transaction.replace(R.id.inbox_single_container, fragment, fragmentName);
                }

                // The fragment back stack, the page-type stack and the title stack each grow by
                // one here, so every pop path must shrink all three.
                transaction.addToBackStack(fragmentName);
                transaction.commit();
                backStack.push(pageType);
                pushTitle(actionBarTitle);
            }

            Toolbar toolbar = InboxPage.getPrimaryToolbar();
            if(toolbar != null) {
                // The home page is the root, so it gets no navigation icon, while every other page
                // shows a back arrow.
                if (pageType == PageType.HOME_PAGE) {
                    toolbar.setNavigationIcon(null);
                } else {
                    toolbar.setNavigationIcon(R.drawable.ic_nav_back);
                }

                if(titleStack.size() > 0) {
                    toolbar.setTitle(titleStack.peek());
                }
            }

            updateInboxLayout();
        }
        catch (Exception ex) {
            // Any exception, including one from a null activity, is logged and not rethrown, so
            // callers get no signal that the page was not shown.
            Log.e("InboxFragment:showFragment", ex.toString());
        }
    }

    public Fragment getFragment() {
        return fragment;
    }

    /**
     * A page whose fragment was never created or was released needs a new one before it is shown.
     */
    public boolean isFragmentMissing() {
        return fragment == null;
    }

    /**
     * Pops the top transaction of the activity's fragment back stack, leaving the page-type and
     * title stacks alone; popPageType pops those.
     */
    public static void removeTopPage() {
        // Does nothing when no instance has been given an activity yet.
        if (instance != null) instance.activity.getSupportFragmentManager().popBackStackImmediate();
    }
    public ViewMode getViewMode() {return viewMode;}
    public String getFragmentName() { return fragmentName;}

    /**
     * Uses the same placement test as showFragment but acts only when this fragment is the top
     * page and is misplaced for the current pane mode or detached from its parent. A null view
     * counts as not shown. Returns whether it popped.
     */
    public boolean popFragmentIfShown() {
        boolean dualPane = InboxPage.isDualPane();
        boolean wasPopped = false;

        Fragment frag = activity.getSupportFragmentManager().findFragmentByTag(fragmentName);
        if (frag == null || currentPageType() != pageType) {
            wasPopped = false;
        } else {
            View view = frag.getView();
            if (view == null) {
                wasPopped = false;
            } else {
                if (view.getParent() != null) {
                    int parentId = ((ViewGroup) view.getParent()).getId();
                    if (parentId == R.id.inbox_right_container && !dualPane) {
                        wasPopped = true;
                    } else if (parentId == R.id.inbox_single_container && dualPane && viewMode == ViewMode.DETAIL) {
                        wasPopped = true;
                    } else {
                        wasPopped = false;
                    }
                } else {
                    wasPopped = true;
                }
            }
        }

        if (wasPopped) {
            FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();
            trans.remove(fragment);
            trans.commit();
            // The immediate pop and executePendingTransactions finish the fragment changes before
            // the title and page stacks are popped.
            activity.getSupportFragmentManager().popBackStackImmediate();
            activity.getSupportFragmentManager().executePendingTransactions();

            popTitle();

            backStack.pop();
        }

        // Return true if we popped the fragment, false otherwise
        return wasPopped;
    }

    /**
     * Like popFragmentIfShown without the placement test; an empty page stack makes the final pop
     * throw EmptyStackException.
     */
    public void popCurrent() {
        FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();
        trans.remove(fragment);
        trans.commit();
        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.getSupportFragmentManager().executePendingTransactions();

        popTitle();

        backStack.pop();
    }

    public void reshowFragment() {
        // Passes false, so a transaction is committed only when showFragment finds the page
        // missing or misplaced.
        showFragment(false);
    }

    public void updateInboxLayout() {
        InboxPage.showComposeButton(visible, null);
    }

    /**
     * Unlike the other pop methods, this one uses the asynchronous popBackStack, so the fragment
     * change runs later while the page and title stacks shrink at once; each empty stack is logged
     * instead of popped.
     */
    public void popBackStack() {
        if(backStack.isEmpty()) {
            Log.w("InboxFragment", "Attempting to pop empty fragment stack");
        } else {
            backStack.pop();
            popTitle();
            if (activity.getSupportFragmentManager().getBackStackEntryCount() == 0) {
                Log.w("InboxFragment", "Attempting to pop empty fragment manager back stack");
            } else {
                activity.getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Always keeps the bottom title: ["Inbox", "Settings"] pops to show "Inbox", while ["Inbox"]
     * only logs a warning, so the title stack can end up one entry larger than the page stack.
     */
    public static void popTitle() {
        if(titleStack.size() > 1) {
            titleStack.pop();
            InboxPage.getPrimaryToolbar().setTitle(titleStack.peek());
        } else {
            Log.w("InboxFragment", "Attempting to pop last action bar title");
        }
    }
}
