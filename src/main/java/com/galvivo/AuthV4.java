/*
 * Holds the public data of the sign-in API: provider types named by the server's idp ids, provider
 * and player records, maintenance notices, and the listener interfaces through which results come
 * back. PlayerInfo is the record that travels. serialize writes it to JSON with all its providers
 * in one array, and deserialize reads that array back, sorting each entry into known or custom
 * providers through ProviderType.getProviderType. Apart from constants nothing is static, so each
 * instance is a plain holder with public fields.
 */
package com.galvivo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The sign-in and account API's public types: the listeners a game passes to
 * {@code com.galvivo.authv4.AuthV4Impl}, the player and provider records, and the maintenance
 * records of the server's notices.
 */
public class AuthV4 {
    public static final String TAG = "AuthV4";

    public static String getTAG() {
        return TAG;
    }

    /** Server result codes that have a name of their own. */
    public static class AuthV4ErrorCode {
        public static final int RESULT_CODE_HIVE_AUTHV4_NOT_MEMBER = -9;
    }

    /** The identity providers a player can sign in with; {@code value} is the server's idp id. */
    public enum ProviderType {
        /**
         * Each value here equals its constant's name. getProviderType matches on value only, so
         * the names and values must stay in step for a lookup by name to work.
         */
        GUEST("GUEST"), HIVE("HIVE"), FACEBOOK("FACEBOOK"), GOOGLE("GOOGLE"), QQ("QQ"), VK("VK"),
        WECHAT("WECHAT"), SIGNIN_APPLE("SIGNIN_APPLE"), LINE("LINE"), WEVERSE("WEVERSE"),
        GOOGLE_PLAY_GAMES("GOOGLE_PLAY_GAMES"), HUAWEI("HUAWEI"), STEAM("STEAM"), X("X"),
        TELEGRAM("TELEGRAM"), GAMER_ID("GAMER_ID"), CUSTOM("CUSTOM"), AUTO("AUTO");

        public final String value;

        ProviderType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /** The type whose value is {@code name} (case ignored), or null. */
        public static ProviderType getProviderType(String name) {
            // A null name returns null at once. For any other name the loop compares it with the
            // values of all 18 constants.
            if (name == null) return null;
            for (ProviderType type : values()) {
                // The comparison is whole-string and ignores case. "google" gives GOOGLE, not
                // GOOGLE_PLAY_GAMES, and an unknown name such as "MyAuth" falls through to null.
                if (type.value.equalsIgnoreCase(name)) return type;
            }
            return null;
        }
    }

    /** A provider account linked to a player. */
    public static class ProviderInfo {
        public ProviderType providerType;
        public String providerName;
        public String providerUserId;
        public String providerAppId;

        /**
         * providerName copies the type's value, so toString prints, for example, "GOOGLE:12345". A
         * null type throws NullPointerException here, and providerAppId stays null in both
         * constructors.
         */
        public ProviderInfo(ProviderType providerType, String providerUserId) {
            this.providerType = providerType;
            this.providerName = providerType.value;
            this.providerUserId = providerUserId;
        }

        /** A provider the SDK has no type for (a custom auth provider). */
        public ProviderInfo(String providerName, String providerUserId) {
            // The type is always CUSTOM here, so only providerName tells two custom providers
            // apart. It is also what serialize writes as their idp_id.
            this.providerType = ProviderType.CUSTOM;
            this.providerName = providerName;
            this.providerUserId = providerUserId;
        }

        public ProviderType getProviderType() { return providerType; }
        public String getProviderName() { return providerName; }
        public String getProviderUserId() { return providerUserId; }
        public void setProviderUserId(String providerUserId) { this.providerUserId = providerUserId; }

        @Override
        public String toString() {
            return providerName + ":" + providerUserId;
        }
    }

    /** A player's name and image as the profile API returns them. */
    public static class ProfileInfo {
        public long playerId;
        public String playerName;
        public String playerImageUrl;

        public long getPlayerId() { return playerId; }
        public String getPlayerName() { return playerName; }
        public String getPlayerImageUrl() { return playerImageUrl; }
    }

    /** The signed-in player: its id, session token, OAuth access token and linked providers. */
    public static class PlayerInfo {
        public long playerId;
        public String playerToken;
        /**
         * accessToken and did start as empty strings, while playerToken and the name fields start
         * null. deserialize keeps that split by calling optString with a null fallback only for
         * the latter.
         */
        public String accessToken = "";
        public String did = "";
        public String playerName;
        public String playerImageUrl;
        public boolean isLinked;
        /**
         * type and isLinked are not part of serialize's JSON, so a deserialized player always has
         * type GUEST and isLinked false.
         */
        public ProviderType type = ProviderType.GUEST;
        /**
         * Insertion order is kept, so getIdp and serialize list providers in the order they were
         * added. Known providers are keyed by type, so each type holds at most one account, and
         * custom ones are keyed by name.
         */
        public Map<ProviderType, ProviderInfo> providerInfoData = new LinkedHashMap<>();
        public Map<String, ProviderInfo> customProviderInfoData = new LinkedHashMap<>();

        public long getPlayerId() { return playerId; }
        public String getPlayerToken() { return playerToken; }
        public Map<ProviderType, ProviderInfo> getProviderInfoData() { return providerInfoData; }
        public Map<String, ProviderInfo> getCustomProviderInfoData() { return customProviderInfoData; }

        /** A guest: no provider account is linked. */
        public boolean isGuest() {
            // Only the two maps decide this, not the type field. A player whose only link is a
            // custom provider is not a guest.
            return providerInfoData.isEmpty() && customProviderInfoData.isEmpty();
        }

        /** The id the sign-in logs use for the player. */
        public String getGlobalId() {
            return String.valueOf(playerId);
        }

        /** The providers the sign-in logs name, comma separated. */
        public String getIdp() {
            // Only known providers are listed and custom ones are left out. GUEST added before
            // GOOGLE gives "GUEST,GOOGLE", and no providers gives "".
            StringBuilder idp = new StringBuilder();
            for (ProviderType type : providerInfoData.keySet()) {
                if (idp.length() > 0) idp.append(',');
                idp.append(type.value);
            }
            return idp.toString();
        }

        public String serialize() {
            try {
                JSONObject json = new JSONObject();
                // With org.json, putting a null value removes the key, so a null token or name is
                // simply absent from the output, and deserialize reads it back as null.
                json.put("player_id", playerId);
                json.put("player_token", playerToken);
                json.put("access_token", accessToken);
                json.put("did", did);
                json.put("player_name", playerName);
                json.put("player_img_url", playerImageUrl);
                JSONArray providers = new JSONArray();
                // Known providers come first, then custom ones, all in the one "providers" array.
                // A known provider's idp_id is its type value, and a custom one's is its name.
                for (ProviderInfo info : providerInfoData.values()) {
                    providers.put(new JSONObject().put("idp_id", info.providerType.value).put("idp_user_id", info.providerUserId));
                }
                for (ProviderInfo info : customProviderInfoData.values()) {
                    providers.put(new JSONObject().put("idp_id", info.providerName).put("idp_user_id", info.providerUserId));
                }
                json.put("providers", providers);
                return json.toString();
            } catch (Exception e) {
                return "";
            }
        }

        /** The player {@link #serialize()} wrote, or null for a missing or unreadable value. */
        public static PlayerInfo deserialize(String serialized) {
            // Null or empty input returns null without any parsing.
            if (serialized == null || serialized.isEmpty()) return null;
            try {
                JSONObject json = new JSONObject(serialized);
                PlayerInfo playerInfo = new PlayerInfo();
                // player_id is the one required field: getLong throws when it is missing, and the
                // catch turns that into a null result.
                playerInfo.playerId = json.getLong("player_id");
                playerInfo.playerToken = json.optString("player_token", null);
                playerInfo.accessToken = json.optString("access_token");
                playerInfo.did = json.optString("did");
                playerInfo.playerName = json.optString("player_name", null);
                playerInfo.playerImageUrl = json.optString("player_img_url", null);
                JSONArray providers = json.optJSONArray("providers");
                // A missing providers array leaves both maps empty, so the player reads back as a
                // guest.
                for (int i = 0; providers != null && i < providers.length(); i++) {
                    JSONObject provider = providers.getJSONObject(i);
                    // Both keys are required in every entry, so a single malformed entry makes the
                    // whole read return null.
                    String idpId = provider.getString("idp_id");
                    String userId = provider.getString("idp_user_id");
                    // The lookup ignores case, so a custom name that equals a type value, such as
                    // "line", comes back as the known provider LINE.
                    ProviderType type = ProviderType.getProviderType(idpId);
                    if (type == null) playerInfo.customProviderInfoData.put(idpId, new ProviderInfo(idpId, userId));
                    else playerInfo.providerInfoData.put(type, new ProviderInfo(type, userId));
                }
                return playerInfo;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public String toString() {
            // Only the id and the known providers are printed; tokens, names and custom providers
            // are left out.
            return "PlayerInfo{playerId=" + playerId + ", providers=" + providerInfoData.values() + "}";
        }
    }

    /** What a maintenance or blacklist notice's button does. */
    public enum AuthV4MaintenanceActionType { EXIT, TIMEOVER, OPEN_URL, DONE, UNDEFINED }

    /** An extra button of a maintenance notice. */
    public static class AuthV4MaintenanceExtraButton {
        /**
         * Stays UNDEFINED until an action is filled in.
         */
        public AuthV4MaintenanceActionType action = AuthV4MaintenanceActionType.UNDEFINED;
        public String url;
        public String button;
    }

    /** A maintenance or blacklist notice sent by the server. */
    public static class AuthV4MaintenanceInfo {
        public String title;
        public String message;
        public String button;
        public AuthV4MaintenanceActionType action = AuthV4MaintenanceActionType.UNDEFINED;
        public String url;
        public int remainingTime;
        public String customerButton;
        public String customerLink;
        public String startDate;
        public String endDate;
        /**
         * Not created here, so it stays null until a list is set.
         */
        public ArrayList<AuthV4MaintenanceExtraButton> exButtons;
    }

    public interface AuthV4SetupListener {
        /**
         * In the example game, a failed result stops before signIn is tried, and the did is
         * printed from this call.
         */
        void onAuthV4Setup(ResultAPI result, boolean isAutoSignIn, String did, ArrayList<ProviderType> providerTypeList);
    }

    public interface AuthV4SignInListener {
        void onAuthV4SignIn(ResultAPI result, PlayerInfo playerInfo);
    }

    public interface AuthV4SignOutListener {
        void onAuthV4SignOut(ResultAPI result);
    }

    public interface AuthV4ConnectListener {
        void onAuthV4Connect(ResultAPI result, PlayerInfo conflictPlayer);
    }

    public interface AuthV4DisconnectListener {
        void onAuthV4Disconnect(ResultAPI result);
    }

    public interface AuthV4CheckProviderListener {
        void onDeviceProviderInfo(ResultAPI result, ProviderInfo providerInfo);
    }

    public interface AuthV4GetProfileListener {
        void onAuthV4GetProfile(ResultAPI result, ArrayList<ProfileInfo> profileInfoList);
    }

    public interface AuthV4ProviderFriendsListener {
        void onGetProviderFriendsList(ResultAPI result, ProviderType providerType, HashMap<String, Long> providerUserIdList);
    }

    public interface AuthV4MaintenanceListener {
        void onAuthV4Maintenance(ResultAPI result, ArrayList<AuthV4MaintenanceInfo> maintenanceInfo);
    }

    public interface AuthV4ShowChatbotInquiryListener {
        void onAuthV4ShowChatbotInquiry(ResultAPI result);
    }

    public interface AuthV4ShowInquiryListener {
        void onAuthV4ShowInquiry(ResultAPI result);
    }

    public interface AuthV4ShowMyInquiryListener {
        void onAuthV4ShowMyInquiry(ResultAPI result);
    }

    public interface AuthV4ShowProfileListener {
        void onAuthV4ShowProfile(ResultAPI result);
    }

    public interface AuthV4ShowTermsListener {
        void onAuthV4ShowTerms(ResultAPI result);
    }

    public interface AuthV4ShowDeviceManagementListener {
        void onAuthV4ShowDeviceManagement(ResultAPI result);
    }

    public interface AuthV4ResolveConflictListener {
        void onAuthV4ResolveConflict(ResultAPI result);
    }

    public interface AuthV4AdultConfirmListener {
        void onAuthV4AdultConfirm(ResultAPI result);
    }
}
