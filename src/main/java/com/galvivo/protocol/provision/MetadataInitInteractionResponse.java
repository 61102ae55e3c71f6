/*
 * Wraps the metadata answer: the AuthV4Response base reads the body, the constructor takes its
 * "data" object once, and each getter reads one field from it with org.json's opt defaults instead
 * of throwing.
 */
package com.galvivo.protocol.provision;

import androidx.annotation.NonNull;

import com.galvivo.core.Response;
import com.galvivo.protocol.authv4.AuthV4Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** The game's metadata: "data" of /provision/metadata-init-interaction. */
public class MetadataInitInteractionResponse extends AuthV4Response {
    private final JSONObject data;

    public MetadataInitInteractionResponse(@NonNull Response coreResponse) {
        super(coreResponse);
        JSONObject content = getContentJSONObject().optJSONObject("data");
        // A missing or non-object "data" becomes an empty object, so every getter still works and
        // returns "", false or 0.
        data = content != null ? content : new JSONObject();
    }

    public String getHiveCountry() { return data.optString("hive_country"); }
    /**
     * Null when "timezone" is absent or not an object; "white_list_domains" likewise gives null.
     */
    public JSONObject getTimezone() { return data.optJSONObject("timezone"); }
    public JSONArray getWhiteListDomains() { return data.optJSONArray("white_list_domains"); }
    public boolean isDeviceManagement() { return data.optBoolean("device_management"); }
    public String getMinGooglePlayServices() { return data.optString("min_google_play_services"); }
    public boolean getGoogleLegacySupport() { return data.optBoolean("google_legacy_support"); }
    public String getCompany() { return data.optString("company"); }
    public String getCompanyName() { return data.optString("company_name"); }
    public int getCompanyIndex() { return data.optInt("company_index"); }
    public int getAppindex() { return data.optInt("appindex"); }
    public String getGameId() { return data.optString("game_id"); }
    public int getGameIndex() { return data.optInt("game_index"); }
    public boolean isOfflineMode() { return data.optBoolean("offline_mode"); }
    public boolean isCcuDeactivate() { return data.optBoolean("ccu_deactivate"); }
    public boolean isEEACountry() { return data.optBoolean("eea_country"); }

    /**
     * optString yields "" for an absent key, which keeps the non-null contract.
     */
    @NonNull
    public String getPrimaryClientId() { return data.optString("primary_client_id"); }

    /**
     * Only the data fields appear here, not the result code or message.
     */
    @NonNull
    @Override
    public String toString() { return data.toString(); }
}
