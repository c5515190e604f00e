package onboarding;

/**
 * Terms versions at one moment: the bundled (asset) version of each page and the version the user
 * last accepted (recent, 0 when never accepted). A bundled version above the recent one means the
 * page has to be shown again.
 */
public record TermsVersions(int assetEulaVersion, int assetServiceTermsVersion, int assetPrivacyVersion,
                            int recentEulaVersion, int recentServiceTermsVersion, int recentPrivacyVersion) {
}
