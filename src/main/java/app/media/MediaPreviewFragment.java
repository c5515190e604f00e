/*
 * Shows a fixed list of media items in a ViewPager starting at a given index, with a
 * "current/total" page counter in the title. The menu button shares the current page through
 * PreviewPagerAdapter.shareItem, and the button stays disabled until the returned future
 * completes. Completion is posted back to the UI thread, where the adapter is released and the
 * button enabled again. Back, from the icon or the system, pops this fragment off the activity's
 * back stack.
 */
package app.media;

import app.share.PreviewPagerAdapter;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.common.ShareUtils;
import app.ui.binding.PagerScreenBinding;

import java.util.ArrayList;
import java.util.Locale;

import com.brarovex.qshare.R;

public class MediaPreviewFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener {
    public OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            requireActivity().getSupportFragmentManager().popBackStack();
        }
    };
    /**
     * Shared with the caller that built this fragment; the counter total is read from it each
     * time.
     */
    private final ArrayList<ShareUtils.MediaItem> items;
    private final int initialPosition;
    private PreviewPagerAdapter adapter;
    private PagerScreenBinding binding;

    MediaPreviewFragment(ArrayList<ShareUtils.MediaItem> items, int pos) {
        this.items = items;
        this.initialPosition = pos;
    }

    private void enableShare() {
        this.adapter.release();
        this.binding.menuButton.setEnabled(true);
    }

    private void onShareDone(Void unused, Throwable throwable) {
        // Runs on whatever thread completes the future, after success and failure alike, hence the
        // hop to the UI thread before touching views.
        this.requireActivity().runOnUiThread(this::enableShare);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        // Positions are zero-based: page index 2 of 10 items reads "3/10".
        String pageText = String.format(Locale.getDefault(), "%d/%d", position+1, this.items.size());
        this.binding.titleText.setText(pageText);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_icon:
                this.backCallback.handleOnBackPressed();
                break;

            case R.id.menu_button:
                // Disabled first so a second tap cannot start another share before this one
                // completes.
                this.binding.menuButton.setEnabled(false);
                int pageNumber = this.binding.contentPager.getCurrentItem();
                this.adapter.shareItem(pageNumber).whenComplete(this::onShareDone);
                break;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.binding = PagerScreenBinding.inflate(inflater);
        this.binding.menuButton.setOnClickListener(this);
        this.binding.backIcon.setOnClickListener(this);
        this.adapter = new PreviewPagerAdapter(this.getContext(), this.items);
        this.binding.contentPager.setAdapter(this.adapter);
        // Set before the page listener is attached, so onPageSelected is not called for it and the
        // title is written by hand below.
        this.binding.contentPager.setCurrentItem(this.initialPosition);
        this.binding.contentPager.addOnPageChangeListener(this);
        String pageText = String.format(Locale.getDefault(), "%d/%d", this.initialPosition+1, this.items.size());
        this.binding.titleText.setText(pageText);
        requireActivity().getOnBackPressedDispatcher().addCallback(this.getViewLifecycleOwner(), this.backCallback);
        return this.binding.getRoot();
    }
}
