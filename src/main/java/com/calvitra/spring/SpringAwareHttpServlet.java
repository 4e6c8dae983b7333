/*
 * Base of the plain servlets: on init the servlet's @Autowired fields are filled from the Spring
 * application context of its servlet context, so a servlet the container creates can still use
 * beans.
 */
package com.calvitra.spring;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;

import org.springframework.web.context.support.SpringBeanAutowiringSupport;

public abstract class SpringAwareHttpServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        SpringBeanAutowiringSupport.processInjectionBasedOnServletContext(this, config.getServletContext());
    }
}
