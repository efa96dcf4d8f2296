package abbi.io.abbisdk.info;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * What ABBI.WMCampaignInfoListener receives when a campaign is dismissed: the user payload at that
 * moment, the last CTA the user chose, the campaign id, and copies of the public and private user
 * attributes.
 */
public class WMCampaignInfo {

    private final JSONObject userInfo;
    private final String lastCta;
    private final String lastCtaId;
    private final String campaignId;
    private final HashMap<String, Object> userAttributes;
    private final HashMap<String, Object> privateUserAttributes;

    public WMCampaignInfo(JSONObject userInfo, String lastCta, String lastCtaId, String campaignId,
                          HashMap<String, Object> userAttributes, HashMap<String, Object> privateUserAttributes) {
        this.userInfo = userInfo;
        this.lastCta = lastCta;
        this.lastCtaId = lastCtaId;
        this.campaignId = campaignId;
        this.userAttributes = userAttributes;
        this.privateUserAttributes = privateUserAttributes;
    }

    public JSONObject getUserInfo() {
        return userInfo;
    }

    public String getLastCta() {
        return lastCta;
    }

    public String getLastCtaId() {
        return lastCtaId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public HashMap<String, Object> getUserAttributes() {
        return userAttributes;
    }

    public HashMap<String, Object> getPrivateUserAttributes() {
        return privateUserAttributes;
    }
}
