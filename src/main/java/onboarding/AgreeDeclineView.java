/*
 * Terms page with a scrollable document, an acceptance checkbox and agree and decline actions,
 * used for first-launch consent. bind loads the document chosen by type, then wires listeners so
 * both actions stay disabled until the checkbox is ticked and the text has been scrolled to its
 * end. Either action records the privacy consent when the page is the privacy policy, then hands
 * the type to the Callback.
 */
package onboarding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.brarovex.qshare.R;

import app.ui.binding.ScrollCheckDetailBinding;

import logging.Logger;

public class AgreeDeclineView implements TermsFragment.PageView {
    private Context context;
    /**
     * Receives the page type when the user agrees or declines; the host decides what comes next.
     */
    public interface Callback {
        void onAgree(String type);
        void onDisagree(String type);
    }

    private final ScrollCheckDetailBinding binding;
    private Callback callback;


    AgreeDeclineView(Context context, LayoutInflater inflater, ViewGroup container, Callback callback) {
        // Inflated without attaching; the caller adds getView() to its container.
        binding = ScrollCheckDetailBinding.inflate(inflater, container, false);
        this.context = context;
        this.callback = callback;
    }

    @Override
    public View getView() {
        return binding.getRoot();
    }

    @Override
    public void bind(String type) {
        // Types without FIRST_LAUNCH_ get neither text nor listeners, so the actions keep their
        // layout defaults.
        if (type.contains("FIRST_LAUNCH_")) {
            showTerms(type);
        }
    }

    private void showTerms(String type) {
        TermsVersions versions = TermsUtils.getVersions(context);
        int assetEulaVersion = versions.assetEulaVersion();
        int assetServiceTermsVersion = versions.assetServiceTermsVersion();
        int assetPrivacyVersion = versions.assetPrivacyVersion();

        // The asset file name carries the bundled version; for example, EULA version 3 loads
        // eula_en_v.3.html.
        if (type.contains("EULA")) {
            binding.titleText.setText(R.string.eula_title);
            TermsUtils.loadHtml(context,"eula_en_v." + assetEulaVersion + ".html", binding.scrollText);
        } else if (type.contains("SERVICE_TERMS")) {
            binding.titleText.setText(R.string.terms_of_service_title);
            TermsUtils.loadHtml(context,"termsOfService_en_v." + assetServiceTermsVersion + ".html", binding.scrollText);
        } else if (type.contains("PRIVACY_POLICY")) {
            binding.titleText.setText(R.string.privacy_policy_title);
            TermsUtils.loadHtml(context,"privacyPolicy_en_v." + assetPrivacyVersion + ".html", binding.scrollText);
        }

        binding.scrollView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> onScrollChanged(v, scrollX, scrollY, oldScrollX, oldScrollY));
        binding.checkBox.setOnCheckedChangeListener((v, isChecked) -> onAcceptChecked(v, isChecked));
        binding.agreeText.setOnClickListener(v -> onAgreeClicked(type, v));
        binding.disagreeText.setOnClickListener(v -> onDisagreeClicked(type, v));
        // Sets the starting state; while the box is unticked, both actions start disabled.
        updateButtons();
    }

    // Re-checks the buttons once the text has been scrolled to the bottom.
    private void onScrollChanged(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        int childHeight = binding.scrollView.getChildAt(0).getMeasuredHeight();
        int containerHeight = binding.scrollView.getMeasuredHeight();
        // The bottom counts as reached when scrollY covers the overflow: a child 1500 tall in a
        // view 600 tall needs scrollY of at least 900.
        if (childHeight - containerHeight <= scrollY) {
            updateButtons();
        }
    }

    private void onAcceptChecked(CompoundButton v, boolean isChecked) {
        if (isChecked) {
            updateButtons();
        } else {
            // Unticking disables both actions at once, no matter how far the text has been
            // scrolled.
            binding.agreeText.setEnabled(false);
            binding.disagreeText.setEnabled(false);
        }
    }

    private void onAgreeClicked(String type, View v) {
        Logger.debug("agree, type= " + type);
        saveConsent(type, true);
        callback.onAgree(type);
    }

    private void onDisagreeClicked(String type, View v) {
        Logger.debug("disagree, type= " + type);
        saveConsent(type, false);
        callback.onDisagree(type);
    }

    private void updateButtons() {
        int scrollY = binding.scrollView.getScrollY();
        int contentHeight = binding.scrollText.getHeight();
        int scrollHeight = binding.scrollView.getHeight();
        // Uses the text's laid-out height. For example, scrollY 400 plus view height 600 reaches
        // text height 1000, so the text counts as fully read.
        boolean canScrollAll = scrollY + scrollHeight >= contentHeight;
        boolean isChecked = binding.checkBox.isChecked();

        if (canScrollAll && isChecked) {
            binding.agreeText.setEnabled(true);
            binding.disagreeText.setEnabled(true);
        } else {
            binding.agreeText.setEnabled(false);
            binding.disagreeText.setEnabled(false);
        }
    }

    /**
     * Only the privacy policy stores a consent flag; EULA and service terms pages save nothing
     * here.
     */
    private void saveConsent(String type, boolean isAgreed) {
        if (type.contains("PRIVACY_POLICY")) {
            TermsUtils.savePrivacyConsent(context, isAgreed);
        }
    }
}
