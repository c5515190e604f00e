/*
 * Fixes the life cycle for its subclasses. The view comes from getLayoutId. Then initViews,
 * registerEvents and initData run in that order once the activity exists. unregisterEvents runs
 * when the view is torn down, so each registration is paired with one unregistration.
 */
package base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brarovex.qshare.client.media.MediaAdapter;

/**
 * Base of the album list and the media grid. The subclass gives its layout and fills the hooks;
 * the adapter is shared between the fragments and set by their newInstance.
 */
public abstract class BaseFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    protected MediaAdapter adapter;

    /**
     * Index into the adapter's albums list, used by the media grid.
     */
    protected int albumIndex;

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected abstract void registerEvents();

    protected abstract void initData();

    protected abstract void unregisterEvents();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here, because the fragment manager adds the returned view to
        // the container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    /**
     * The subclasses look their views up through the activity, so the hooks run only once the
     * view is attached to it. This runs again each time the view is rebuilt from the back stack.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        registerEvents();
        initData();
    }

    @Override
    public void onDestroyView() {
        // Unregistering comes before super tears the view down, so listeners are removed while the
        // views they touch still exist.
        unregisterEvents();
        super.onDestroyView();
    }
}
