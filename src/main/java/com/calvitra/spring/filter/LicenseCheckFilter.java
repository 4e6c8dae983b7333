/*
 * Answers /info (before any sign-in) with the licence state of the installation, so the web app
 * can offer the first-run licence set-up: {"cloud":..,"licensed":..,"expired":..}. On-prem the
 * state is that of the installation's licence; in the cloud service licences belong to
 * workspaces and are checked at sign-in, so none is reported here.
 */
package com.calvitra.spring.filter;

import com.calvitra.license.entity.License;
import com.calvitra.license.service.LicenseService;
import com.calvitra.utils.ApplicationContextUtils;
import com.calvitra.utils.SystemUtils;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

import org.springframework.http.MediaType;
import org.springframework.web.filter.OncePerRequestFilter;

public class LicenseCheckFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        boolean cloud = SystemUtils.isCloudMode();
        Optional<? extends License> license = cloud
                ? Optional.empty()
                : ApplicationContextUtils.getApplicationContext().getBean(LicenseService.class).findOnPremLicense();
        boolean expired = license.map(License::hasLicenseExpired).orElse(true);
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setHeader("Cache-Control", "no-store");
        response.getWriter().write("{\"cloud\":" + cloud + ",\"licensed\":" + license.isPresent()
                + ",\"expired\":" + expired + "}");
    }
}
