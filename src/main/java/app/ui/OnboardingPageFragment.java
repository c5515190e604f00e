/*
 * Shows one onboarding page chosen by the "page" argument. Its next button posts a "skip_tutorial"
 * message on the default EventBus for whatever subscriber handles the tutorial.
 */
package app.ui;

import com.brarovex.qshare.R;

import app.cast.EventMessage;

import org.greenrobot.eventbus.EventBus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class OnboardingPageFragment extends Fragment implements View.OnClickListener{

    Button skipButton;
    View rootView;

    /**
     * Pages 0 and 1 and any unknown number all get fragment_1_page, so five cases share four
     * layouts; e.g. page 7 shows the first layout.
     */
    private int getLayoutForPage(int page) {
        switch (page) {
            case 0:
            default:
                return R.layout.fragment_1_page;
            case 1:
                return R.layout.fragment_1_page;
            case 2:
                return R.layout.fragment_2_page;
            case 3:
                return R.layout.fragment_3_page;
            case 4:
                return R.layout.fragment_4_page;
        }
    }

    public static Fragment newInstance(int index) {
        Fragment fragment = new OnboardingPageFragment();
        Bundle args = new Bundle();
        args.putInt("page", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A missing "page" key falls back to 1, the same layout as 0; the arguments bundle exists
        // only when the fragment was built through newInstance.
        rootView = inflater.inflate(getLayoutForPage(getArguments().getInt("page", 1)), container, false);
        skipButton = rootView.findViewById(R.id.btn_next);
        skipButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_next) {
            // The page only posts the event; what skipping does is up to the subscribers.
            EventMessage option = new EventMessage("skip_tutorial");
            EventBus.getDefault().post(option);
        }
    }
}
