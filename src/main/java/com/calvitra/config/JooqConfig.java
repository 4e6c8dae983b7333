/*
 * The jOOQ DSLContext that every repository injects. It runs over the transaction-aware proxy of
 * the public data source, so statements issued inside a Spring @Transactional method use the
 * transaction's connection and take part in its commit or rollback.
 */
package com.calvitra.config;

import javax.sql.DataSource;

import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.impl.DataSourceConnectionProvider;
import org.jooq.impl.DefaultConfiguration;
import org.jooq.impl.DefaultDSLContext;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class JooqConfig {

    @Bean
    public DSLContext dslContext(@Qualifier("transactionAwareDataSource") DataSource transactionAwareDataSource) {
        DefaultConfiguration configuration = new DefaultConfiguration();
        configuration.set(new DataSourceConnectionProvider(transactionAwareDataSource));
        configuration.set(SQLDialect.POSTGRES);
        return new DefaultDSLContext(configuration);
    }
}
