/*
 * Static view of the deployment mode for code that holds no bean: cloud mode (server_name "vt1")
 * and gov mode (gov=true, on-prem only), plus the locale of a readability language code. The
 * settings are read from the Environment when the bean factory is being prepared, which is before
 * any ordinary bean (or a field initialiser in one) can ask.
 */
package com.calvitra.utils;

import com.calvitra.common.condition.CloudModeCondition;
import com.calvitra.enums.Languages;

import java.util.Locale;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class SystemUtils implements BeanFactoryPostProcessor, EnvironmentAware {

    public static final String GOV_PROPERTY = "gov";

    private static volatile boolean cloudMode;
    private static volatile boolean govMode;

    @Override
    public void setEnvironment(Environment environment) {
        cloudMode = CloudModeCondition.CLOUD_SERVER_NAME.equalsIgnoreCase(
                environment.getProperty(CloudModeCondition.SERVER_NAME_PROPERTY, ""));
        // Gov mode is an on-prem setting; the cloud service never runs in it.
        govMode = !cloudMode && environment.getProperty(GOV_PROPERTY, Boolean.class, false);
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        // Nothing to change: this bean is a post-processor only so that the Environment is read
        // before any other bean is created.
    }

    public static boolean isCloudMode() {
        return cloudMode;
    }

    public static boolean isGovMode() {
        return govMode;
    }

    /**
     * French and Spanish readability texts have their own locale; every other language code
     * (EN, UNKNOWN, ...) uses the JVM default.
     */
    public static Locale getLocale(String language) {
        if (language != null && (language.equalsIgnoreCase(Languages.FRENCH.toString())
                || language.equalsIgnoreCase(Languages.SPANISH.toString()))) {
            return new Locale.Builder().setLanguage(language).build();
        }
        return Locale.getDefault();
    }
}
