/*
 * Creates one HikariCP pool for the PostgreSQL database in the constructor and exposes it through
 * several beans: a shared public data source, per-folder data sources created on demand, two
 * folder-id factory lambdas, a transaction-aware proxy and a transaction manager. Every setting is
 * looked up first in DefaultProperties and then in the Spring Environment. Connections go through
 * the AWS Secrets Manager JDBC driver when a secret ARN is set, and through a configurable
 * DataSource class otherwise. The pool is closed when the context is destroyed.
 */
package com.calvitra.config;

import com.amazonaws.secretsmanager.sql.AWSSecretsManagerPostgreSQLDriver;
import com.calvitra.spring.DefaultProperties;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.util.PropertyElf;

import java.beans.BeanInfo;
import java.beans.FeatureDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.Scope;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@PropertySource("classpath:application.properties")
@EnableTransactionManagement
@Slf4j
public class DataSourceConfig implements DisposableBean {
  public static final String VTDOCS_DATABASE_HOST = "vtdocs.database.host";
  public static final String VTDOCS_DATABASE_PORT = "vtdocs.database.port";
  public static final String VTDOCS_DATABASE_NAME = "vtdocs.database.name";
  public static final String VTDOCS_DATABASE_USERNAME = "vtdocs.database.username";
  public static final String VTDOCS_DATABASE_PASSWORD = "vtdocs.database.password";
  public static final String VTDOCS_DATASOURCE_CLASSNAME = "vtdocs.dataSourceClassName";
  public static final String VTDOCS_AWS_SECRET_ARN = "vtdocs.aws.database.secret_arn";
  public static final String VTDOCS_DATABASE_REGISTERMBEANS = "vtdocs.database.registermbeans";
  public static final String VTDOCS_DATABASE_MAX_POOL_SIZE = "vtdocs.database.max-pool-size";
  public static final String VTDOCS_DATABASE_REWRITE_BATCHED_INSERTS =
      "vtdocs.database.rewrite-batched-inserts";

  private static final String PUBLIC_SCHEMA = "public";

  private final Environment environment;
  private final DefaultProperties defaultProperties;
  private final HikariDataSource hikariDataSource;

  /**
   * The pool is built during construction, so a bad or missing setting fails while the context
   * starts, before any bean method runs.
   */
  public DataSourceConfig(Environment environment, DefaultProperties defaultProperties) {
    this.environment = environment;
    this.defaultProperties = defaultProperties;

    // Create the pooled DataSource shared by all data source beans
    hikariDataSource = getHikariDataSource();
  }

  @Bean
  public DataSource publicDataSource() {
    return new VTDataSource(hikariDataSource);
  }

  /**
   * This bean is excluded from autowiring by type and is prototype-scoped, so each call creates a
   * new wrapper around the shared pool. Folder id 42, for example, gives the name folder42.
   */
  @Bean(autowireCandidate = false)
  @Scope("prototype")
  public DataSource getFolderDataSource(int folderId) {
    return new VTDataSource(hikariDataSource, "folder" + folderId);
  }

  @Bean
  public VTDataSourceFactory vtDataSourceFactory() {
    // Each call of the returned factory runs getFolderDataSource, so it yields a new data source
    // for the given folder id.
    return this::getFolderDataSource;
  }

  @Bean
  public VTDataSourceConnectionFactory getFolderDatabaseConnection() {
    // Opens a connection from the shared pool through a new folder data source. The caller owns
    // the connection and must close it.
    return folderId -> getFolderDataSource(folderId).getConnection();
  }



  /**
   * A non-blank override wins. A null, empty or whitespace-only override falls back: (" ", "vt")
   * gives "vt".
   */
  public static String resolveDatabaseName(String systemOverride, String fallback) {
    return StringUtils.isNotBlank(systemOverride) ? systemOverride : fallback;
  }

  private HikariDataSource getHikariDataSource() {
    // Each lookup prefers the DefaultProperties entry and uses the Environment only when that key
    // is absent. A key that is in neither source yields null.
    String host =
        (String) defaultProperties.getOrDefault(
            VTDOCS_DATABASE_HOST, environment.getProperty(VTDOCS_DATABASE_HOST));
    String port =
        (String) defaultProperties.getOrDefault(
            VTDOCS_DATABASE_PORT, environment.getProperty(VTDOCS_DATABASE_PORT));
    String databaseName =
        resolveDatabaseName(
            System.getProperty(VTDOCS_DATABASE_NAME),
            (String) defaultProperties.getOrDefault(
                VTDOCS_DATABASE_NAME, environment.getProperty(VTDOCS_DATABASE_NAME)));
    String user =
        (String) defaultProperties.getOrDefault(
            VTDOCS_DATABASE_USERNAME, environment.getProperty(VTDOCS_DATABASE_USERNAME));
    String password =
        (String) defaultProperties.getOrDefault(
            VTDOCS_DATABASE_PASSWORD, environment.getProperty(VTDOCS_DATABASE_PASSWORD));
    String dataSourceClassName =
        (String) defaultProperties.getOrDefault(
            VTDOCS_DATASOURCE_CLASSNAME, environment.getProperty(VTDOCS_DATASOURCE_CLASSNAME));

    // This is read from DefaultProperties only, with no Environment fallback. A non-empty value
    // selects the Secrets Manager branch below.
    String awsSecretArn = defaultProperties.getProperty(VTDOCS_AWS_SECRET_ARN);

    // Boolean.valueOf returns false for null and for any text other than true, ignoring case.
    Boolean registerMBeans =
        Boolean.valueOf(
            (String) defaultProperties.getOrDefault(
                VTDOCS_DATABASE_REGISTERMBEANS,
                environment.getProperty(VTDOCS_DATABASE_REGISTERMBEANS)));

    // Integer.valueOf throws NumberFormatException on a missing or non-numeric value, which stops
    // construction of this configuration.
    Integer vtdocsDatabaseMaxPoolSize =
        Integer.valueOf(
            (String) defaultProperties.getOrDefault(
                VTDOCS_DATABASE_MAX_POOL_SIZE,
                environment.getProperty(VTDOCS_DATABASE_MAX_POOL_SIZE)));

    // This defaults to true only when neither source sets the key.
    boolean rewriteBatchedInserts =
        Boolean.parseBoolean(
            (String) defaultProperties.getOrDefault(
                VTDOCS_DATABASE_REWRITE_BATCHED_INSERTS,
                environment.getProperty(VTDOCS_DATABASE_REWRITE_BATCHED_INSERTS, "true")));

    HikariConfig config = new HikariConfig();

    // If we are running with AWS Secrets, set the driver name and URL.
    // Otherwise, set the dataSourceClassName and its connection properties.
    if (StringUtils.isNotEmpty(awsSecretArn)) {
      config.setUsername(awsSecretArn);
      config.setDriverClassName(AWSSecretsManagerPostgreSQLDriver.class.getName());
      String jdbcUrl = "jdbc-secretsmanager:postgresql://" + host + ":" + port + "/" + databaseName;
      if (rewriteBatchedInserts) {
        jdbcUrl += "?reWriteBatchedInserts=true";
      }
      config.setJdbcUrl(jdbcUrl);
    } else {
      // Falls back to PGSimpleDataSource when no class name is set. The chosen class is also the
      // one getDatabaseConfigFromProperties introspects.
      dataSourceClassName =
          StringUtils.isEmpty(dataSourceClassName)
              ? PGSimpleDataSource.class.getName()
              : dataSourceClassName;
      config.setDataSourceClassName(dataSourceClassName);

      // Pull in any properties we need to set on the datasource. Those that only HikariConfig
      // defines are set on the pool config instead.
      try {
        Properties dataSourceProperties = getDatabaseConfigFromProperties(dataSourceClassName);
        List<String> dataSourcePropNames =
            Arrays.stream(
                    Introspector.getBeanInfo(Class.forName(dataSourceClassName))
                        .getPropertyDescriptors())
                .map(FeatureDescriptor::getName)
                .collect(Collectors.toList());
        Properties poolProperties = new Properties();
        for (String propName : dataSourceProperties.stringPropertyNames()) {
          if (!dataSourcePropNames.contains(propName)) {
            poolProperties.setProperty(propName, (String) dataSourceProperties.remove(propName));
          }
        }
        PropertyElf.setTargetFromProperties(config, poolProperties);
        config.setDataSourceProperties(dataSourceProperties);
      } catch (IntrospectionException | ClassNotFoundException e) {
        // Failed to resolve the properties - usually will be a misconfiguration.
        throw new RuntimeException(e);
      }

      config.setUsername(user);
      config.setPassword(password);
      // These are added after the parsed properties, so they override any same-named entry taken
      // from the vtdocs.database keys.
      config.addDataSourceProperty("databaseName", databaseName);
      config.addDataSourceProperty("serverName", host);
      config.addDataSourceProperty("portNumber", port);
      if (rewriteBatchedInserts) {
        config.addDataSourceProperty("reWriteBatchedInserts", "true");
      }
    }
    config.setRegisterMbeans(registerMBeans);
    config.setMaximumPoolSize(vtdocsDatabaseMaxPoolSize);
    config.setSchema(PUBLIC_SCHEMA);
    return new HikariDataSource(config);
  }

  /**
   * Quick parser for any additional properties of the datasource to configure. Properties set in
   * the format of vtdocs.database.{propertyName} will be added to the Datasource config (if the
   * datasource implementation or HikariConfig has a corresponding property).
   *
   * @param dataSourceClassName The datasource implementation we're using.
   * @return Any properties to set on the datasource.
   */
  public Properties getDatabaseConfigFromProperties(String dataSourceClassName)
      throws IntrospectionException, ClassNotFoundException {
    Properties properties = new Properties();
    // find() matches the prefix anywhere in a key, and group 1 is the rest:
    // vtdocs.database.connectionTimeout gives connectionTimeout.
    Pattern dbParam = Pattern.compile("vtdocs\\.database\\.(.*)");
    // Collects the JavaBean property names of the loaded class and adds HikariConfig's own. A
    // suffix is kept when either side defines it.
    BeanInfo beanInfo = Introspector.getBeanInfo(Class.forName(dataSourceClassName));
    List<String> validPropNames =
        Arrays.stream(beanInfo.getPropertyDescriptors())
            .map(FeatureDescriptor::getName)
            .collect(Collectors.toList());
    validPropNames.addAll(PropertyElf.getPropertyNames(HikariConfig.class));
    List<String> vtExpectedProps = List.of("host", "port", "name");
    // Only DefaultProperties entries are scanned, so vtdocs.database keys that exist only in the
    // Environment are never passed on here.
    defaultProperties.forEach(
        (k, v) -> {
          Matcher matcher = dbParam.matcher(k.toString());
          if (matcher.find()) {
            String vtProp = matcher.group(1);
            if (validPropNames.contains(vtProp)) {
              properties.setProperty(vtProp, (String) v);
            } else if (!vtExpectedProps.stream()
                .anyMatch(vtProp::equalsIgnoreCase)) {
              // host, port and name are expected and not datasource properties; warn on others.
              log.info("Warning: ignoring invalid VT Datasource property {}", vtProp);
            }
          }
        });
    // The user name is set directly on HikariConfig in the caller, so a parsed username entry is
    // dropped here.
    properties.remove("username"); // We don't want the property.
    return properties;
  }

  @Bean
  public TransactionAwareDataSourceProxy transactionAwareDataSource() {
    // With configuration-class proxying, this call returns the singleton publicDataSource bean
    // rather than a new wrapper, so this proxy and the transaction manager share it.
    return new TransactionAwareDataSourceProxy(publicDataSource());
  }

  @Bean
  public DataSourceTransactionManager transactionManager() {
    return new DataSourceTransactionManager(publicDataSource());
  }

  public void destroy() {
    // The null and closed checks keep a repeated destroy call, or a pool closed elsewhere, from
    // closing it twice.
    if (hikariDataSource != null && !hikariDataSource.isClosed()) {
      hikariDataSource.close();
    }
  }
}
