/*
 * Hosts the terms and privacy screens, choosing a page view from the type argument and chaining
 * the first-launch steps. It reads the accepted and bundled document versions in onCreate, builds
 * a FrameLayout root in onCreateView and places one PageView in it. During first launch, agreeing
 * to a document saves its bundled version, then either swaps in the next outdated step or opens
 * the search screen. The first step that needs it also starts a one-time country lookup, whose
 * answer picks the update server and may show an update dialog.
 */
package onboarding;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import app.cast.AppConfig;
import app.cast.UpdateChecker;
import app.common.ShareUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.brarovex.qshare.bean.ota.GetUpdateList;
import com.brarovex.qshare.client.search.SearchActivity;

import java.io.IOException;

import logging.Logger;

import org.json.JSONObject;

public class TermsFragment extends Fragment implements View.OnClickListener {

    /**
     * Read from the arguments; the page is chosen by substrings such as FIRST_LAUNCH_, EULA,
     * SERVICE_TERMS, PRIVACY_POLICY and _SEND_LOG.
     */
    private String type;
    /**
     * Root view returned from onCreateView; later steps clear it before adding the next page.
     */
    private FrameLayout container;
    private LayoutInflater inflater;

    /**
     * Versions of the documents bundled with the app, compared against the accepted versions
     * below.
     */
    private int assetEulaVersion;
    private int assetServiceTermsVersion;
    private int assetPrivacyVersion;

    /**
     * Last accepted versions; a step is shown when one of these is lower than its bundled
     * counterpart.
     */
    private int recentEulaVersion;
    private int recentServiceTermsVersion;
    private int recentPrivacyVersion;

    /**
     * Set once the country lookup has been issued, so later calls to fetchCountryCode do nothing.
     */
    private boolean fetched;

    /**
     * Hosts call getView, add the view, then call bind with the type; bind attaches the text and
     * listeners.
     */
    public interface PageView {
        View getView();
        void bind(String type);
    }

    /**
     * The type travels in the arguments Bundle, so it is available again when the fragment is
     * recreated.
     */
    public static TermsFragment newInstance(String type) {
        TermsFragment fragment = new TermsFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the activity, which is available here because onCreate follows onAttach.
        loadVersions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing type becomes empty, which leads to SingleAgreeView with no document loaded.
        type = getArguments().getString("type", "");
        this.container = new FrameLayout(requireContext());
        this.inflater = inflater;
        showPage();
        return this.container;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void showPage() {
        PageView pageView;
        // First-launch types get the gated consent pages; all other types get pages without scroll
        // gating.
        if (type.contains("FIRST_LAUNCH_")) {
            pageView = createConsentPage();
        } else {
            pageView = createPrivacyPage();
        }
        container.addView(pageView.getView());
        pageView.bind(type);
    }

    private PageView createConsentPage() {
        if (type.contains("EULA")) {
            return new AgreeDeclineView(getContext(), inflater, container, new AgreeDeclineView.Callback() {
                @Override
                public void onAgree(String type) {
                    // Records the bundled EULA version as accepted.
                    TermsUtils.saveVersion(getContext(), "EULA_VERSION", TermsUtils.getAssetVersion(requireContext(), "eula_en"));
                    // The next step is service terms, then privacy: a recent service version of 1
                    // with a bundled version of 2 shows service terms even if privacy is also
                    // outdated.
                    if (recentServiceTermsVersion < assetServiceTermsVersion) {
                        fetchCountryCode();
                        showFirstLaunchStep("FIRST_LAUNCH_SERVICE_TERMS");
                    } else if (recentPrivacyVersion < assetPrivacyVersion) {
                        fetchCountryCode();
                        showFirstLaunchStep("FIRST_LAUNCH_PRIVACY_POLICY");
                    } else {
                        // With nothing left to accept, the update checker is enabled before search
                        // opens.
                        UpdateChecker.getInstance().enabled = true;
                        openSearch();
                    }
                }

                @Override
                public void onDisagree(String type) {
                    // Declining the EULA only triggers a back press; nothing is saved.
                    requireActivity().getOnBackPressedDispatcher().onBackPressed();
                }
            });
        } else if (type.contains("SERVICE_TERMS")) {
            return new ScrollAcceptView(getContext(), inflater, container, (t) -> { onServiceTermsAgreed(t); });
        } else {
            // Reached for every other FIRST_LAUNCH_ type, the privacy policy included; the lookup
            // starts before the page is built.
            fetchCountryCode();
            return new AgreeDeclineView(getContext(), inflater, container, new AgreeDeclineView.Callback() {
                @Override
                public void onAgree(String type) {
                    // Both answers save the bundled privacy version; they differ only in the
                    // consent flag.
                    savePrivacyPolicy(true);
                }

                @Override
                public void onDisagree(String type) {
                    savePrivacyPolicy(false);
                }
            });
        }
    }

    private PageView createPrivacyPage() {
        if (type.contains("PRIVACY_POLICY")) {
            return new PrivacyView(getContext(), inflater, container, new PrivacyView.Callback() {
                @Override
                public void onAgree(String type) {
                    // Reads the fragment's own type, which the callback's parameter shadows; logs
                    // are uploaded only for _SEND_LOG types, before leaving.
                    if (TermsFragment.this.type.contains("_SEND_LOG")){
                        ShareUtils.uploadLogs(requireActivity().getFilesDir().getAbsolutePath(), getActivity());
                    }
                    requireActivity().getOnBackPressedDispatcher().onBackPressed();
                }

                @Override
                public void onDisagree(String type) {
                    // Declining leaves without saving anything here; PrivacyView has already
                    // stored the choice.
                    requireActivity().getOnBackPressedDispatcher().onBackPressed();
                }
            });
        } else {
            // Every non-first-launch type without PRIVACY_POLICY lands here.
            return new SingleAgreeView(getContext(), inflater, container, (t) -> { onPolicyDismissed(t); });
        }
    }

    @Override
    public void onClick(View v) {
    }

    // After the system policy is accepted, show the privacy policy
    // if the bundled version is newer than the accepted one, otherwise open the search screen.
    private void onServiceTermsAgreed(String type) {
        TermsUtils.saveVersion(getContext(), "SERVICE_TERMS_VERSION", TermsUtils.getAssetVersion(requireContext(), "termsOfService_en"));
        // Unlike onServiceTermsAgreedFirstLaunch, this path starts the lookup itself and enables
        // the update checker before opening search.
        if (recentPrivacyVersion < assetPrivacyVersion) {
            fetchCountryCode();
            showFirstLaunchStep("FIRST_LAUNCH_PRIVACY_POLICY");
        } else {
            UpdateChecker.getInstance().enabled = true;
            openSearch();
        }
    }

    // System policy step shown after the EULA: continues with the privacy policy
    // if the bundled version is newer than the accepted one, otherwise opens the search screen.
    private void onServiceTermsAgreedFirstLaunch(String type) {
        TermsUtils.saveVersion(getContext(), "SERVICE_TERMS_VERSION", TermsUtils.getAssetVersion(requireContext(), "termsOfService_en"));
        // Leaves the update checker flag unset; showFirstLaunchStep starts the lookup for the
        // privacy step.
        if (recentPrivacyVersion < assetPrivacyVersion) {
            showFirstLaunchStep("FIRST_LAUNCH_PRIVACY_POLICY");
        } else {
            openSearch();
        }
    }

    private void onPolicyDismissed(String type) {
        // Search is started before onBackPressed() is called on the back-pressed dispatcher.
        openSearch();
        requireActivity().getOnBackPressedDispatcher().onBackPressed();
    }

    private void loadVersions() {
        // Both version sets come from one TermsVersions snapshot taken at creation; later saves do
        // not refresh these fields.
        TermsVersions versions = TermsUtils.getVersions(requireActivity());
        recentEulaVersion = versions.recentEulaVersion();
        recentServiceTermsVersion = versions.recentServiceTermsVersion();
        recentPrivacyVersion = versions.recentPrivacyVersion();

        assetEulaVersion = versions.assetEulaVersion();
        assetServiceTermsVersion = versions.assetServiceTermsVersion();
        assetPrivacyVersion = versions.assetPrivacyVersion();

        Logger.debug("Terms Version: Recent[EULA=%d, System=%d, Privacy=%d], Assets[EULA=%d, System=%d, Privacy=%d]",
                recentEulaVersion, recentServiceTermsVersion, recentPrivacyVersion,
                assetEulaVersion, assetServiceTermsVersion, assetPrivacyVersion);
    }

    private void savePrivacyPolicy(boolean isAgreed) {
        // The bundled version is saved even when the user declines; only the consent flag records
        // the answer.
        TermsUtils.saveVersion(getContext(), "PRIVACY_POLICY_VERSION", TermsUtils.getAssetVersion(requireContext(), "privacyPolicy_en"));
        TermsUtils.savePrivacyConsent(requireContext(), isAgreed);
        openSearch();
        requireActivity().getOnBackPressedDispatcher().onBackPressed();
    }

    private void showFirstLaunchStep(String type) {
        // Replaces the current page rather than stacking a new one on top.
        container.removeAllViews();
        // Does nothing when the lookup was already issued earlier in the flow.
        fetchCountryCode();
        PageView pageView = null;

        // Callers pass only these two constants; each case builds the page and wires its
        // follow-up.
        switch(type) {
            case "FIRST_LAUNCH_SERVICE_TERMS":
                // Agreeing here can still lead to the privacy step, through
                // onServiceTermsAgreedFirstLaunch.
                pageView = new ScrollAcceptView(getContext(), inflater, container, (t) -> { onServiceTermsAgreedFirstLaunch(t); });
                break;
            case "FIRST_LAUNCH_PRIVACY_POLICY":
                pageView = new AgreeDeclineView(getContext(), inflater, container, new AgreeDeclineView.Callback() {
                    @Override
                    public void onAgree(String type) {
                        savePrivacyPolicy(true);
                    }

                    @Override
                    public void onDisagree(String type) {
                        savePrivacyPolicy(false);
                    }
                });

                break;
        }

        // Same order as showPage: add the view, then bind with the step's type so the page loads
        // the right document.
        View view = pageView.getView();
        container.addView(view);
        pageView.bind(type);
    }

    private void openSearch() {
        Intent intent = new Intent(requireActivity(), SearchActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running SearchActivity and closes the activities
        // above it, instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    // Runs once: looks up the country code, then requests update info from the matching server.
    private void fetchCountryCode() {
        if (fetched) return;
        // fetched is set right after this call is issued, not when the response arrives, so a
        // failed lookup is not retried by this fragment.
        UpdateChecker.getInstance().checkForUpdateManually(requireActivity(), new Callback() {

            @Override
            public void onFailure(Call httpCall, IOException e) {
                Logger.exception(e);
            }

            @Override
            public void onResponse(Call httpCall, Response httpResponse) {
                Logger.debug("response code: %s", httpResponse.code());
                // A non-200 response or a missing body ends here: authorization is left unchanged
                // and no update info is requested.
                if (httpResponse.code() != 200 || httpResponse.body() == null) {
                    return;
                }

                try {
                    String jsonStr = httpResponse.body().string();
                    var jsonObject = new JSONObject(jsonStr);
                    // A missing field throws and is logged; the update request below still runs
                    // with the previous authorization.
                    String countryCode = jsonObject.getString("countryCode");
                    Logger.debug("countryCode = " + countryCode);
                    // Authorized only for the exact codes CN, HK or MO; for example, "cn" or "US"
                    // gives false.
                    AppConfig.getInstance().setAuthorized(countryCode.equals("CN") || countryCode.equals("HK") || countryCode.equals("MO"));
                } catch (Exception e) {
                    Logger.error("io exception error: %s", e.getMessage());
                }

                try {
                    // The authorization just set decides which update URL format is used.
                    String url = AppConfig.getInstance().isAuthorized() ? UpdateChecker.cnUrlFormat : UpdateChecker.globalUrlFormat;
                    UpdateChecker.getInstance().requestUpdateInfo(url, new UpdateChecker.UpdateCallback() {

                        @Override
                        public void onNetworkError() {
                        }

                        @Override
                        public void onVersionReceived(final GetUpdateList updateList) {
                            String versionName = updateList.getVersionName();
                            Logger.debug("VersionName: " + versionName);
                            // The dialog is posted to the UI thread only while the fragment is
                            // attached; otherwise the update checker is just enabled.
                            if (isAdded()) {
                                requireActivity().runOnUiThread(() -> UpdateChecker.getInstance().showSkippableUpdateDialog(versionName));
                            } else {
                                UpdateChecker.getInstance().enabled = true;
                            }
                        }

                        @Override
                        public void onFailure() {
                        }

                        @Override
                        public void onNoNewVersion() {
                        }
                    });
                } catch (Exception e) {
                    Logger.error("io exception error: %s", e.getMessage());
                }
            }
        });
        fetched = true;
    }
}
