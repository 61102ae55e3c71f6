/*
 * Immutable result: three final fields set once in the four-argument constructor, which the other
 * constructors all delegate to. Success is read from the error number alone, so ResultAPI(-1,
 * Code.Success) reports failure and ResultAPI(0, Code.RefundUser) reports success; only the
 * two-argument (code, message) constructor ties the number to the code.
 */
package com.galvivo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The result every SDK call reports: an error number, a code naming the case and a message.
 */
public class ResultAPI {
    /**
     * Names the case behind a result; isSuccess and isFailure never read it, so branching on a
     * specific case means comparing getCode().
     */
    public enum Code {
        Success,
        AuthAgreementFail_DoExit,
        AuthCanceled,
        AuthHIVESocialLoginCancelled,
        AuthInProgressInitialize,
        AuthInvalidConfigurationXml,
        AuthInvalidGuestSession,
        AuthMaintenanceActionDefault_DoExit,
        AuthMaintenanceActionDone,
        AuthMaintenanceActionExit_DoExit,
        AuthMaintenanceActionOpenURL_DoExit,
        AuthMaintenanceTimeover_DoExit,
        AuthNetworkErrorCheckMaintenance,
        AuthNetworkErrorGuestLogin,
        AuthNetworkErrorProcessLoginType,
        AuthNetworkErrorRequestUpdate,
        AuthResponseFailCheckMaintenance,
        AuthServerResponseNotSuccessful,
        AuthUserInBlacklist,
        AuthUserInBlacklistActionDefault_DoExit,
        AuthUserInBlacklistActionDone,
        AuthUserInBlacklistActionExit_DoExit,
        AuthUserInBlacklistActionOpenURL_DoExit,
        AuthUserInBlacklistTimeover_DoExit,
        AuthV4Cancel,
        AuthV4CancelDialog,
        AuthV4InProgress,
        AuthV4InvalidConfigurationXml,
        AuthV4InvalidConflictInfo,
        AuthV4InvalidParam,
        AuthV4InvalidParamDid,
        AuthV4InvalidParamPlayerID,
        AuthV4InvalidPlayeridList,
        AuthV4InvalidProviderType,
        AuthV4InvalidResponseData,
        AuthV4InvalidSavedPlayerInfo,
        AuthV4InvalidSession,
        AuthV4JsonException,
        AuthV4MaintenanceActionDefault_DoExit,
        AuthV4MaintenanceActionDone,
        AuthV4MaintenanceActionExit_DoExit,
        AuthV4MaintenanceActionOpenURL_DoExit,
        AuthV4MaintenanceTimeover_DoExit,
        AuthV4NeedSignIn,
        AuthV4NotInitialized,
        AuthV4NotSupportedProviderType,
        AuthV4OnRunningV1,
        AuthV4ProviderAlreadyConnected,
        AuthV4ProviderAlreadyDisconnected,
        AuthV4ProviderLoginCancel,
        AuthV4ProviderMissingKey,
        AuthV4ProviderNotSupportedMyInquiry,
        AuthV4ServiceShutdown,
        AuthV4SessionExist,
        AuthV4SessionNotExist,
        AuthV4WeverseInProgressLoginLogout,
        AuthV4WeverseLoginCancel,
        AuthV4WeverseNotSupported,
        ChatNeedSignIn,
        ChatNotConnected,
        ChatResponseError,
        CommonLibraryMissing,
        IAPV4CancelPayment,
        IAPV4EmptyParamMarketPID,
        IAPV4FailMarketConnect,
        IAPV4FailPayment,
        IAPV4FailToRestore,
        IAPV4InProgressPurchasing,
        IAPV4InProgressRestoring,
        IAPV4NeedMarketConnect,
        IAPV4NeedRestore,
        IAPV4NothingToRestore,
        IAPV4PlayStoreFinishFail,
        IAPV4PlayStorePending,
        IAPV4PlayStoreQueryInventoryFail,
        IAPV4PlayStoreSetupFail,
        IAPV4ResponseError,
        MatchMakingNeedSignIn,
        MatchMakingNotInitialized,
        MatchMakingResponseError,
        PromotionAlreadyShowing,
        PromotionNetworkError,
        PromotionServerResponseError,
        RealNameVerification,
        RefundUser,
        SocialHIVEInvalidSession,
        SocialHIVENetworkErrorGuestLogin,
        SocialHIVEResponseFailGetProfiles,
        SocialInvalidParam
    }

    /**
     * The sole input to isSuccess; zero means success whatever the code says.
     */
    private final int errorCode;
    private final Code code;
    private final String message;

    /** A success. */
    public ResultAPI() {
        // Delegates as (0, Success, null), so getMessage() returns null.
        this(0, Code.Success, null);
    }

    public ResultAPI(int errorCode, @NonNull Code code) {
        // Keeps the caller's number as is; the message stays null.
        this(errorCode, code, null);
    }

    public ResultAPI(@NonNull Code code, @Nullable String message) {
        // Derives the number: Success maps to 0 and every other code to -1, so (AuthV4Cancel,
        // "closed") gives a failure with error -1.
        this(code == Code.Success ? 0 : -1, code, message);
    }

    public ResultAPI(int errorCode, @NonNull Code code, @Nullable String message) {
        // Stores its arguments without validation; the annotations only inform tools, so Java
        // callers can still pass a null code.
        this.errorCode = errorCode;
        this.code = code;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @NonNull
    public Code getCode() {
        return code;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    /** A zero error code: a success, possibly with a step still to take (RefundUser, RealNameVerification). */
    public boolean isSuccess() {
        return errorCode == 0;
    }

    public boolean isFailure() {
        // Exact complement of isSuccess: any nonzero number, negative or positive, is a failure.
        return !isSuccess();
    }

    @NonNull
    @Override
    public String toString() {
        // A null message prints as the text null, since Java string concatenation renders null
        // that way.
        return "ResultAPI(errorCode=" + errorCode + ", code=" + code + ", message=" + message + ")";
    }
}
