package com.evrivel.mobile.eossdk;

/** Results of EOSSDK.LaunchURL and EOSSDK.PrewarmURL, as the values native code receives. */
public enum LaunchUrlResult {
    SUCCESS(0),
    INVALID_URL(1),
    RESOLVE_ACTIVITY_EXCEPTION(2),
    ACTIVITY_NOT_FOUND_EXCEPTION(3),
    GENERIC_EXCEPTION(4),
    CUSTOM_TAB_EXCEPTION(5);

    private final int value;

    LaunchUrlResult(final int value) {
        this.value = value;
    }

    public int Value() {
        return value;
    }
}
