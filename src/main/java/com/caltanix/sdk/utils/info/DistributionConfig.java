/*
 * Immutable description of a distribution channel: its type, a joint-operation channel id, an
 * attribution channel and a list of social types, with JSON key names given by JsonFieldName
 * annotations. The constructors replace every null with a default, so the getters never return
 * null.
 */
package com.caltanix.sdk.utils.info;

import serialization.JsonFieldName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DistributionConfig {
    public enum ChannelType {
        OFFICIAL,
        JOINT_OPERATION,
        ATTRIBUTION
    }

    @JsonFieldName("type")
    private final ChannelType type;

    @JsonFieldName("jointOperationChannelId")
    private final String jointOperationChannelId;

    @JsonFieldName("attributionChannel")
    private final String attributionChannel;

    @JsonFieldName("socialTypes")
    private final List<String> socialTypes;

    public DistributionConfig() {
        this(ChannelType.OFFICIAL,
                "",
                "",
                Collections.<String>emptyList());
    }

    public DistributionConfig(ChannelType type, String jointOperationChannelId, String attributionChannel, List<String> socialTypes) {
        this.type = type == null ? ChannelType.OFFICIAL : type;
        // Only the joint-operation id is trimmed. The attribution channel is kept exactly as
        // given, including any surrounding spaces.
        this.jointOperationChannelId = jointOperationChannelId == null ? "" : jointOperationChannelId.trim();
        this.attributionChannel = attributionChannel == null ? "" : attributionChannel;
        socialTypes = socialTypes == null
                ? Collections.<String>emptyList()
                : socialTypes;
        // The list is copied and then wrapped as unmodifiable, so later changes to the caller's
        // list do not show through and getSocialTypes callers cannot alter it.
        this.socialTypes = Collections.unmodifiableList(new ArrayList<String>(socialTypes));
    }

    public String getAttributionChannel() {
        return attributionChannel;
    }

    public String getJointOperationChannelId() {
        return jointOperationChannelId;
    }

    public List<String> getSocialTypes() {
        return socialTypes;
    }

    public ChannelType getType() {
        return type;
    }

    public boolean hasSocialTypes() {
        return !this.socialTypes.isEmpty();
    }
}
