/*
 * Matches in the cloud service: the server_name setting is "vt1" (any case). Beans marked with it
 * exist only there; OnPremiseModeCondition marks their on-prem counterparts.
 */
package com.calvitra.common.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class CloudModeCondition implements Condition {

    public static final String SERVER_NAME_PROPERTY = "server_name";
    public static final String CLOUD_SERVER_NAME = "vt1";

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return isCloud(context.getEnvironment().getProperty(SERVER_NAME_PROPERTY, ""));
    }

    static boolean isCloud(String serverName) {
        return CLOUD_SERVER_NAME.equalsIgnoreCase(serverName);
    }
}
