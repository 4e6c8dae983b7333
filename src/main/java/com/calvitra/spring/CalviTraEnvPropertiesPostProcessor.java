/*
 * Reads an external calvitra.env properties file while Spring Boot prepares its environment
 * and adds it as the first property source, so its non-blank values override
 * application.properties. postProcessEnvironment resolves the path, loads the file, validates it
 * when strict mode is on, strips blank values and installs the source. Every exit other than
 * success either logs and returns or, in strict mode, throws to abort startup. Messages go to a
 * DeferredLog because logging is not yet configured at this stage, and the instance registers
 * itself as a listener so that ApplicationPreparedEvent replays them.
 */
package com.calvitra.spring;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.event.ApplicationPreparedEvent;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.boot.logging.DeferredLog;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * Loads the deployment's CalviTra configuration from a single
 * <code>calvitra.env</code> properties file into the Spring environment
 * as the highest-precedence property source.
 * <p>
 * Location:
 * <ul>
 *   <li>Override: {@code calvitra.env.path}.</li>
 *   <li>Windows: {@code ${calvitra.home}\visiblethread.env} when
 *       {@code os.name} is Windows.</li>
 *   <li>Otherwise: {@code /etc/default/calvitra.env}.</li>
 * </ul>
 * <p>
 * If the file is absent or unreadable, this is a no-op and
 * {@code application.properties} supplies the defaults.
 *
 * <h2>Strict mode: {@value #REQUIRE_EXTERNAL_PROPERTY}</h2>
 * When external configuration is required the application refuses to start
 * unless a {@code calvitra.env} is found, loads cleanly and supplies every
 * required setting.
 * <ul>
 *   <li>Enabled by the java system property
 *       {@code vtdocs.config.require-external=true} or the
 *       {@value #REQUIRE_EXTERNAL_ENV} environment variable set to
 *       {@code true}. The system property wins over the env var.</li>
 *   <li>Required keys: {@code vtdocs.database.host/port/name},
 *       {@code vtapi.docs-endpoint}, {@code vtapi.api-key}, plus, only when
 *       {@code vtdocs.aws.database.secret_arn} is unset,
 *       {@code vtdocs.database.username} and a present
 *       {@code vtdocs.database.password} key (its value may be empty).</li>
 * </ul>
 */
public class CalviTraEnvPropertiesPostProcessor
        implements EnvironmentPostProcessor, ApplicationListener<ApplicationPreparedEvent> {

    public static final String PROPERTY_SOURCE_NAME = "calvitraEnv";
    public static final String PATH_OVERRIDE_PROPERTY = "calvitra.env.path";
    /**
     * System property toggling strict external-config mode; it wins over the
     * env var.
     */
    public static final String REQUIRE_EXTERNAL_PROPERTY = "vtdocs.config.require-external";
    /** Environment-variable equivalent of {@link #REQUIRE_EXTERNAL_PROPERTY}. */
    public static final String REQUIRE_EXTERNAL_ENV = "VTDOCS_REQUIRE_EXTERNAL_CONFIG";

    /** Keys that must be present & non-blank in calvitra.env in strict mode. */
    private static final List<String> REQUIRED_KEYS = List.of(
            "vtdocs.database.host",
            "vtdocs.database.port",
            "vtdocs.database.name",
            "vtapi.docs-endpoint",
            "vtapi.api-key"
    );

    /**
     * Static, so messages from every instance share one buffer and a single replay flushes them
     * all; messages stay buffered until replayTo is called.
     */
    private static final DeferredLog log = new DeferredLog();

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        boolean requireExternal = isExternalConfigRequired();

        Path path = resolveEnvFilePath();
        // A null path arises only on Windows without calvitra.home, and strict mode treats it
        // like a missing file.
        if (path == null) {
            if (requireExternal) {
                throw new IllegalStateException(strictPrefix()
                        + "no calvitra.env path could be resolved. Aborting startup.");
            }
            log.warn("Skipping calvitra.env load: no path could be resolved");
            return;
        }
        if (!Files.exists(path)) {
            if (requireExternal) {
                throw new IllegalStateException(strictPrefix()
                        + "calvitra.env was not found at " + path
                        + ". The deployment did not apply external configuration. Aborting startup.");
            }
            log.info("calvitra.env not found at " + path + " — using application.properties defaults");
            return;
        }

        Properties properties = new Properties();
        // Catching Exception covers I/O failures such as a directory or an unreadable file, and
        // also the IllegalArgumentException that Properties.load throws on a malformed Unicode
        // escape.
        try (FileInputStream in = new FileInputStream(path.toFile())) {
            properties.load(in);
        } catch (Exception e) {
            if (requireExternal) {
                throw new IllegalStateException(strictPrefix()
                        + "failed to load calvitra.env (" + path + "). Aborting startup.", e);
            }
            log.warn("Error while loading calvitra.env (" + path + ")", e);
            return;
        }

        // Strict mode: fail fast on missing keys.
        if (requireExternal) {
            // Runs before blank values are stripped, so a vtdocs.database.password key with an
            // empty value still counts as present for the containsKey check.
            validateRequiredKeys(properties, path);
        }

        // Drop blank values so they don't shadow non-empty defaults.
        properties.entrySet().removeIf(e -> e.getValue().toString().isBlank());

        // Highest precedence; replaces any source of the same name.
        environment.getPropertySources()
                .addFirst(new PropertiesPropertySource(PROPERTY_SOURCE_NAME, properties));

        // Counts only the entries left after stripping: a file with five keys, one of them blank,
        // reports 4.
        log.info("Loaded " + properties.size() + " properties from " + path
                + " into Spring environment (highest precedence)");

        // The listener is registered only on this successful path, and the early returns above do
        // not register it.
        application.addListeners(this);
    }

    /** Strict mode is enabled by the java system property or the env var. */
    private static boolean isExternalConfigRequired() {
        String sys = System.getProperty(REQUIRE_EXTERNAL_PROPERTY);
        // A non-blank system property decides alone, even when it says false: false as a system
        // property with the env var set to true disables strict mode. parseBoolean accepts only
        // true in any case, so values like yes or 1 count as false.
        if (sys != null && !sys.isBlank()) {
            return Boolean.parseBoolean(sys.trim());
        }
        String env = System.getenv(REQUIRE_EXTERNAL_ENV);
        return env != null && Boolean.parseBoolean(env.trim());
    }

    /** Fail fast if any required key is absent/blank in the loaded env file. */
    private static void validateRequiredKeys(Properties properties, Path path) {
        List<String> missing = new ArrayList<>();
        // getProperty returns null for an absent key, so absent and blank keys are both reported.
        // They are listed in REQUIRED_KEYS order, followed by the database credentials.
        for (String key : REQUIRED_KEYS) {
            if (isBlank(properties.getProperty(key))) {
                missing.add(key);
            }
        }

        // Without AWS Secrets Manager the DB username must be set and the
        // password key must be present (an empty value is allowed).
        if (!usesAwsSecretsManager(properties)) {
            if (isBlank(properties.getProperty("vtdocs.database.username"))) {
                missing.add("vtdocs.database.username");
            }
            if (!properties.containsKey("vtdocs.database.password")) {
                missing.add("vtdocs.database.password");
            }
        }

        // All gaps are reported in one message, for example [vtapi.api-key,
        // vtdocs.database.password] plus the passwordless hint, rather than failing on the first
        // one.
        if (!missing.isEmpty()) {
            throw new IllegalStateException(strictPrefix()
                    + "calvitra.env (" + path + ") is missing required keys " + missing
                    + ". The deployment must supply these." + passwordlessHint(missing)
                    + " Aborting startup.");
        }
    }

    /** Extra guidance appended to the missing-keys error when the password slot is the gap. */
    private static String passwordlessHint(List<String> missing) {
        // Appends nothing unless the password key is among the missing, so the hint never appears
        // for other gaps.
        if (!missing.contains("vtdocs.database.password")) {
            return "";
        }
        return " For passwordless authentication set vtdocs.database.password= with an empty value,"
                + " or set vtdocs.aws.database.secret_arn to use AWS Secrets Manager.";
    }

    /** AWS-Secrets-Manager mode indicator: vtdocs.aws.database.secret_arn is set in the env file. */
    private static boolean usesAwsSecretsManager(Properties properties) {
        // A secret_arn line with an empty value counts as unset, so the username and password
        // checks still apply.
        return !isBlank(properties.getProperty("vtdocs.aws.database.secret_arn"));
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    private static String strictPrefix() {
        // Always names the system property, even when strict mode was switched on by the
        // environment variable.
        return "External configuration is required (" + REQUIRE_EXTERNAL_PROPERTY + "=true): ";
    }

    @Override
    public void onApplicationEvent(ApplicationPreparedEvent event) {
        // Writes every buffered message to this class's logger once logging is set up; DeferredLog
        // clears its buffer after replaying.
        log.replayTo(CalviTraEnvPropertiesPostProcessor.class);
    }

    private static Path resolveEnvFilePath() {
        String override = System.getProperty(PATH_OVERRIDE_PROPERTY);
        // An explicit path wins on every OS and is used as given, with no existence check here;
        // postProcessEnvironment handles a missing file.
        if (override != null && !override.isBlank()) {
            return Paths.get(override);
        }
        // The default keeps toLowerCase from receiving null, and any os.name containing windows in
        // any case selects the Windows branch.
        boolean isWindows = System.getProperty("os.name", "").toLowerCase().contains("windows");
        if (isWindows) {
            String home = System.getProperty("calvitra.home");
            // A missing or blank calvitra.home yields null rather than a relative path, and
            // the caller reports null as unresolvable.
            return (home == null || home.isBlank()) ? null : Paths.get(home, "calvitra.env");
        }
        return Paths.get("/etc/default", "calvitra.env");
    }
}
