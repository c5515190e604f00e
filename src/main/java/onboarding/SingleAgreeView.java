/*
 * Page showing a terms document with a single agree action that works at once, with no scroll or
 * checkbox gate; tapping it passes the page type to the Callback.
 */
package onboarding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarovex.qshare.R;

import app.ui.binding.ScrollInfoBinding;

public class SingleAgreeView implements TermsFragment.PageView {
    private Context context;
    public interface Callback {
        void onAgree(String type);
    }

    private final ScrollInfoBinding binding;
    private Callback callback;


    SingleAgreeView(Context context, LayoutInflater inflater, ViewGroup container, Callback callback) {
        // Inflated detached; TermsFragment adds getView() to its container.
        binding = ScrollInfoBinding.inflate(inflater, container, false);
        this.context = context;
        this.callback = callback;
    }

    @Override
    public View getView() {
        return binding.getRoot();
    }

    @Override
    public void bind(String type) {
        TermsVersions versions = TermsUtils.getVersions(context);
        int assetEulaVersion = versions.assetEulaVersion();
        int assetServiceTermsVersion = versions.assetServiceTermsVersion();
        int assetPrivacyVersion = versions.assetPrivacyVersion();

        // The type picks both the title and the asset; for example, privacy version 2 loads
        // privacyPolicy_en_v.2.html. A type that matches none leaves both as laid out.
        if (type.contains("EULA")) {
            binding.titleText.setText(R.string.eula_title);
            TermsUtils.loadHtml(context,"eula_en_v." + assetEulaVersion + ".html", binding.bodyText);
        } else if (type.contains("SERVICE_TERMS")) {
            binding.titleText.setText(R.string.terms_of_service_title);
            TermsUtils.loadHtml(context,"termsOfService_en_v." + assetServiceTermsVersion + ".html", binding.bodyText);
        } else if (type.contains("PRIVACY_POLICY")) {
            binding.titleText.setText(R.string.privacy_policy_title);
            TermsUtils.loadHtml(context,"privacyPolicy_en_v." + assetPrivacyVersion + ".html", binding.bodyText);
        }

        // Attached for every type, so even a page with no text can be dismissed through agree.
        binding.agreeText.setOnClickListener(v -> onAgreeClicked(type, v));
    }

    /**
     * Saves nothing; the host decides what agreeing means.
     */
    private void onAgreeClicked(String type, View v) {
        callback.onAgree(type);
    }
}
