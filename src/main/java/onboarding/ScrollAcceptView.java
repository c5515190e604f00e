/*
 * Terms page with a scrollable document, a checkbox and a single agree action, used for the
 * service terms step. The agree action is enabled only while the box is ticked and the text has
 * been scrolled to its end. Tapping it passes the page type to the Callback without saving
 * anything here.
 */
package onboarding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.brarovex.qshare.R;

import app.ui.binding.ScrollCheckBinding;

import logging.Logger;

public class ScrollAcceptView implements TermsFragment.PageView {

    /**
     * Only agreement is reported; this page has no decline path.
     */
    public interface Callback {
        void onAgree(String type);
    }

    private final ScrollCheckBinding binding;
    private Context context;
    private Callback callback;


    ScrollAcceptView(Context context, LayoutInflater inflater, ViewGroup container, Callback callback) {
        binding = ScrollCheckBinding.inflate(inflater, container, false);
        this.context = context;
        this.callback = callback;
    }

    @Override
    public View getView() {
        return binding.getRoot();
    }

    @Override
    public void bind(String type) {
        // Text and the initial enable state are set only for FIRST_LAUNCH_ types; the listeners
        // below are attached for every type.
        if (type.contains("FIRST_LAUNCH_")) {
            showTerms(type);
        }

        // Set after showTerms, these replace the checkbox and agree listeners that showTerms
        // installed, so the active handlers are onAcceptToggled and onActionClicked.
        binding.scrollView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> onScrollChanged(v, scrollX, scrollY, oldScrollX, oldScrollY));
        binding.checkBox.setOnCheckedChangeListener((v, isChecked) -> onAcceptToggled(v, isChecked));
        binding.agreeText.setOnClickListener(v -> onActionClicked(type, v));
    }

    private void showTerms(String type) {
        TermsVersions versions = TermsUtils.getVersions(context);
        int assetEulaVersion = versions.assetEulaVersion();
        int assetServiceTermsVersion = versions.assetServiceTermsVersion();
        int assetPrivacyVersion = versions.assetPrivacyVersion();

        if (type.contains("EULA")) {
            binding.titleText.setText(R.string.eula_title);
            TermsUtils.loadHtml(context, "eula_en_v." + assetEulaVersion + ".html", binding.scrollText);
        } else if (type.contains("SERVICE_TERMS")) {
            binding.titleText.setText(R.string.terms_of_service_title);
            TermsUtils.loadHtml(context, "termsOfService_en_v." + assetServiceTermsVersion + ".html", binding.scrollText);
        } else if (type.contains("PRIVACY_POLICY")) {
            binding.titleText.setText(R.string.privacy_policy_title);
            TermsUtils.loadHtml(context, "privacyPolicy_en_v." + assetPrivacyVersion + ".html", binding.scrollText);
        }

        binding.checkBox.setOnCheckedChangeListener((v, isChecked) -> onAcceptChecked(v, isChecked));
        binding.agreeText.setOnClickListener(v -> onAgreeClicked(type, v));
        // Applies the gate once at the start, so the action begins disabled until the box is
        // ticked.
        updateAcceptEnabled();
    }

    // Re-checks the button once the text has been scrolled to the bottom.
    private void onScrollChanged(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        int childHeight = binding.scrollView.getChildAt(0).getMeasuredHeight();
        int containerHeight = binding.scrollView.getMeasuredHeight();
        // For example, content 2000 tall in a view 800 tall counts as read once scrollY reaches
        // 1200.
        if (childHeight - containerHeight <= scrollY) {
            updateAcceptEnabled();
        }
    }

    private void onAcceptToggled(CompoundButton v, boolean isChecked) {
        if (isChecked) {
            updateAcceptEnabled();
        } else {
            // Unticking disables the action immediately, whatever the scroll position.
            binding.agreeText.setEnabled(false);
        }
    }

    private void onActionClicked(String type, View v) {
        // Hands the type straight to the host, without logging.
        callback.onAgree(type);
    }

    private void updateAcceptEnabled() {
        int scrollY = binding.scrollView.getScrollY();
        int contentHeight = binding.scrollText.getHeight();
        int scrollHeight = binding.scrollView.getHeight();
        // Uses laid-out heights: scrollY 300 plus view height 700, against text height 1000,
        // counts as fully scrolled.
        boolean canScrollAll = scrollY + scrollHeight >= contentHeight;
        boolean isChecked = binding.checkBox.isChecked();

        binding.agreeText.setEnabled(canScrollAll && isChecked);
    }

    /**
     * Same gating as onAcceptToggled; showTerms binds it before bind replaces it.
     */
    private void onAcceptChecked(CompoundButton v, boolean isChecked) {
        if (isChecked) {
            updateAcceptEnabled();
        } else {
            binding.agreeText.setEnabled(false);
        }
    }

    private void onAgreeClicked(String type, View v) {
        // Logs, then reports agreement; it runs only while its listener is still installed.
        Logger.debug("agree, type= " + type);
        callback.onAgree(type);
    }
}
