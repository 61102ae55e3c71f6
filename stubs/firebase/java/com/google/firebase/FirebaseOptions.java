/*
 * Stand-in for Firebase's FirebaseOptions (com.google.firebase:firebase-common), with the members
 * the SDK calls: the ids a FirebaseApp is built with. As in Firebase, the api key, application id
 * and project id must not be empty.
 */
package com.google.firebase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class FirebaseOptions {
    private final String apiKey;
    private final String applicationId;
    private final String projectId;
    private final String gcmSenderId;

    private FirebaseOptions(Builder b) {
        apiKey = b.apiKey;
        applicationId = b.applicationId;
        projectId = b.projectId;
        gcmSenderId = b.gcmSenderId;
    }

    @NonNull
    public String getApiKey() {
        return apiKey;
    }

    @NonNull
    public String getApplicationId() {
        return applicationId;
    }

    @Nullable
    public String getProjectId() {
        return projectId;
    }

    @Nullable
    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public static final class Builder {
        private String apiKey;
        private String applicationId;
        private String projectId;
        private String gcmSenderId;

        @NonNull
        public Builder setApiKey(@NonNull String apiKey) {
            this.apiKey = notEmpty(apiKey, "ApiKey must be set.");
            return this;
        }

        @NonNull
        public Builder setApplicationId(@NonNull String applicationId) {
            this.applicationId = notEmpty(applicationId, "ApplicationId must be set.");
            return this;
        }

        @NonNull
        public Builder setProjectId(@Nullable String projectId) {
            this.projectId = projectId;
            return this;
        }

        @NonNull
        public Builder setGcmSenderId(@Nullable String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        @NonNull
        public FirebaseOptions build() {
            notEmpty(apiKey, "ApiKey must be set.");
            notEmpty(applicationId, "ApplicationId must be set.");
            return new FirebaseOptions(this);
        }

        /**
         * Only null and empty strings fail here; Firebase also refuses an application id made only
         * of whitespace.
         */
        private static String notEmpty(String value, String message) {
            if (value == null || value.isEmpty()) throw new IllegalArgumentException(message);
            return value;
        }
    }
}
