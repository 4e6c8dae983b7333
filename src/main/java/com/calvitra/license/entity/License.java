/*
 * Holds the license data that all types share (user count, expiry date and type) and derives the
 * expiry state from it. Only DOCS_SUBSCRIPTION and DOCS_TRIAL licenses are time-limited. The
 * static type checks are used by both hasLicenseExpired and getDaysToLicenseExpiry, so the two
 * agree on which types expire.
 */
package com.calvitra.license.entity;

import com.calvitra.utils.DisplayDateFormats;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import lombok.Getter;
import lombok.Setter;

/**
 * Base entity for licenses.
 * Contains common fields shared between different license types.
 */
@Getter
@Setter
public abstract class License implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;

	private short numberOfUsers;

	private LocalDate expiryDate;

	private LicenseType licenseType;

	public int getLicenseCount() {

		// Widens the short user count to int.
		return this.getNumberOfUsers();
	}

	/**
	 * A license without a type counts as expired. SUBSCRIPTION and TRIAL
	 * licenses expire once their expiry date has passed; other types never
	 * expire.
	 * 
	 * @return true if the license has expired
	 */
	public boolean hasLicenseExpired() {

		if (this.getLicenseType() == null) {
			return true;
		}

		if (isSubscription(this.getLicenseType()) || isTrial(this.getLicenseType())) {
			// isBefore keeps the expiry day itself valid; the license counts as expired from the
			// following day.
			return this.getExpiryDate().isBefore(LocalDate.now());
		}

		return false;

	}

	public int getDaysToLicenseExpiry() {

		int daysToGo = 0;

		if (this.getLicenseType() == null) {
			// No license type, so there is no expiry to count down to.
			return 0;
		}

		if (isSubscription(this.getLicenseType()) || isTrial(this.getLicenseType())) {
			// Counts whole days from today to the expiry date: expiry tomorrow gives 1, today
			// gives 0 and yesterday gives -1, so an expired license yields a negative number while
			// other types stay at 0.
			daysToGo = (int) ChronoUnit.DAYS.between(LocalDate.now(), this.getExpiryDate());
		}

		return daysToGo;
	}

	public String getFormattedExpiryDate() {

		return DisplayDateFormats.formatDate(this.getExpiryDate(), null);
	}

	public static boolean isTrial(LicenseType licenseType) {

		return LicenseType.DOCS_TRIAL.equals(licenseType);
	}

	public static boolean isSubscription(LicenseType licenseType) {

		return LicenseType.DOCS_SUBSCRIPTION.equals(licenseType);
	}

	public static boolean isInternal(LicenseType licenseType) {

		return LicenseType.DOCS_INTERNAL.equals(licenseType);
	}
}
