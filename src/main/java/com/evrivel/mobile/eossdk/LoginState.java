package com.evrivel.mobile.eossdk;

/** State of the web login started by EOSSDK.LaunchURL. */
public enum LoginState {
    NONE,
    IN_PROGRESS,
    CANCELED,
    COMPLETED,
}
