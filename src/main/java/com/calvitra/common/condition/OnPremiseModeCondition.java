/*
 * Matches in an on-prem installation: every server_name other than "vt1", including none.
 */
package com.calvitra.common.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class OnPremiseModeCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return !CloudModeCondition.isCloud(
                context.getEnvironment().getProperty(CloudModeCondition.SERVER_NAME_PROPERTY, ""));
    }
}
