/*
 * Gives AdvisoryLockAspect its data source at startup. @Lazy(false) makes this bean be created
 * eagerly, and the @PostConstruct step fetches the aspect instance through Aspects.aspectOf and
 * sets the data source on it, because that instance does not get constructor injection from
 * Spring.
 */
package com.calvitra.aspect;

import jakarta.annotation.PostConstruct;

import javax.sql.DataSource;

import org.aspectj.lang.Aspects;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Setup bean for {@link AdvisoryLockAspect}.
 * <p>
 * Responsible to inject the {@link DataSource} into the {@link AdvisoryLockAspect}.
 * </p>
 */
@Lazy(false)
@Component
public class AdvisoryLockAspectSetup {

    private final DataSource publicDataSource;

    public AdvisoryLockAspectSetup(DataSource publicDataSource) {
        this.publicDataSource = publicDataSource;
    }

    @PostConstruct
    private void setupAspect() {
        AdvisoryLockAspect advisoryLockAspect = Aspects.aspectOf(AdvisoryLockAspect.class);

        advisoryLockAspect.setDataSource(publicDataSource);
    }

}
