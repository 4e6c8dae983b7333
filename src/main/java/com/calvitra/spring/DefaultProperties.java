/*
 * The database settings DataSourceConfig prefers over the Environment: every vtdocs.database.*
 * key, vtdocs.dataSourceClassName and vtdocs.aws.database.secret_arn found in the Environment's
 * property sources (calvitra.env, system properties, application.properties, ...), each with the
 * value the Environment resolves for it. Extra vtdocs.database.<property> keys reach the pool
 * only through this bean.
 */
package com.calvitra.spring;

import java.util.Properties;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertySource;
import org.springframework.stereotype.Component;

@Component
public class DefaultProperties extends Properties {

    private static final long serialVersionUID = 1L;

    private static final String DATABASE_PREFIX = "vtdocs.database.";
    private static final String DATASOURCE_CLASSNAME = "vtdocs.dataSourceClassName";
    private static final String AWS_SECRET_ARN = "vtdocs.aws.database.secret_arn";

    public DefaultProperties(Environment environment) {
        if (environment instanceof ConfigurableEnvironment configurable) {
            for (PropertySource<?> source : configurable.getPropertySources()) {
                if (source instanceof EnumerablePropertySource<?> enumerable) {
                    for (String name : enumerable.getPropertyNames()) {
                        if (isDatabaseKey(name) && !containsKey(name)) {
                            String value = environment.getProperty(name);
                            if (value != null) {
                                setProperty(name, value);
                            }
                        }
                    }
                }
            }
        }
    }

    private static boolean isDatabaseKey(String name) {
        return name.startsWith(DATABASE_PREFIX) || DATASOURCE_CLASSNAME.equals(name) || AWS_SECRET_ARN.equals(name);
    }
}
