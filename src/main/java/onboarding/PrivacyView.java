/*
 * Page showing a terms document with accept and decline buttons and no scroll or checkbox gate.
 * For the privacy policy it highlights the button matching the stored consent before loading the
 * text. Either button saves the new choice for that page, then passes the type to the Callback.
 */
package onboarding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarovex.qshare.R;

import app.ui.binding.PrivacyBinding;

import logging.Logger;

public class PrivacyView implements TermsFragment.PageView {
    private Context context;
    public interface Callback {
        void onAgree(String type);
        void onDisagree(String type);
    }

    private final PrivacyBinding binding;
    private Callback callback;


    /**
     * The binding is inflated detached; attaching getView() is left to the caller.
     */
    PrivacyView(Context context, LayoutInflater inflater, ViewGroup container, Callback callback) {
        binding = PrivacyBinding.inflate(inflater, container, false);
        this.context = context;
        this.callback = callback;
    }

    @Override
    public View getView() {
        return binding.getRoot();
    }

    @Override
    public void bind(String type) {
        // All three bundled versions are read, though only the one matching the type is used.
        TermsVersions versions = TermsUtils.getVersions(context);
        int assetEulaVersion = versions.assetEulaVersion();
        int assetServiceTermsVersion = versions.assetServiceTermsVersion();
        int assetPrivacyVersion = versions.assetPrivacyVersion();

        // Unlike the scroll pages, bind shows text for any type, not only FIRST_LAUNCH_ ones.
        if (type.contains("EULA")) {
            binding.titleText.setText(R.string.eula_title);
            TermsUtils.loadHtml(context,"eula_en_v." + assetEulaVersion + ".html", binding.bodyText);
        } else if (type.contains("SERVICE_TERMS")) {
            binding.titleText.setText(R.string.terms_of_service_title);
            TermsUtils.loadHtml(context,"termsOfService_en_v." + assetServiceTermsVersion + ".html", binding.bodyText);
        } else if (type.contains("PRIVACY_POLICY")) {
            binding.titleText.setText(R.string.privacy_policy_title);
            // Button styling reflects a stored choice only for the privacy policy; other documents
            // keep the layout's styles.
            updateButtonStyles(isAccepted(type));
            TermsUtils.loadHtml(context,"privacyPolicy_en_v." + assetPrivacyVersion + ".html", binding.bodyText);
        }

        // Both buttons work as soon as bind runs; nothing is enabled or disabled here.
        binding.acceptButton.setOnClickListener(v -> onAgreeClicked(type, v));
        binding.declineButton.setOnClickListener(v -> onDisagreeClicked(type, v));
    }

    private void onAgreeClicked(String type, View v) {
        Logger.debug("agree, type= " + type);
        savePrivacyChoice(type, true);
        callback.onAgree(type);
    }

    private void onDisagreeClicked(String type, View v) {
        Logger.debug("disagree, type= " + type);
        savePrivacyChoice(type, false);
        callback.onDisagree(type);
    }

    /**
     * Types other than the privacy policy always report false.
     */
    private boolean isAccepted(String type) {
        if (type.contains("PRIVACY_POLICY")) {
            return TermsUtils.isPrivacyAccepted(context);
        }
        return false;
    }

    private void savePrivacyChoice(String type, boolean isAgreed) {
        // Agreeing to or declining other documents stores nothing.
        if (type.contains("PRIVACY_POLICY")) {
            TermsUtils.savePrivacyConsent(context, isAgreed);
        }
    }

    // Highlights the button matching the stored privacy choice.
    private void updateButtonStyles(boolean isAccepted) {
        // Only the selected button's text color is changed; the other button keeps whatever color
        // it had.
        if (isAccepted) {
            binding.acceptButton.setBackgroundResource(R.drawable.bg_terms_choice_selected);
            binding.acceptButton.setTextColor(context.getColor(R.color.highlight_text));
            binding.declineButton.setBackgroundResource(R.drawable.bg_terms_choice_normal);
        } else {
            binding.acceptButton.setBackgroundResource(R.drawable.bg_terms_choice_normal);
            binding.declineButton.setBackgroundResource(R.drawable.bg_terms_choice_selected);
            binding.declineButton.setTextColor(context.getColor(R.color.highlight_text));
        }
    }
}
