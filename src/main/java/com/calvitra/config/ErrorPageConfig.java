/*
 * Registers spring/ErrorHandler (a plain servlet at /error-handler) and makes the container
 * forward error responses to it, so a browser that hits an error is sent to the web app's
 * exception pages while script calls keep their error status.
 */
package com.calvitra.config;

import com.calvitra.spring.ErrorHandler;

import org.springframework.boot.web.error.ErrorPage;
import org.springframework.boot.web.error.ErrorPageRegistrar;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ErrorPageConfig {

    static final String ERROR_HANDLER_PATH = "/error-handler";

    @Bean
    public ServletRegistrationBean<ErrorHandler> errorHandlerServlet() {
        return new ServletRegistrationBean<>(new ErrorHandler(), ERROR_HANDLER_PATH);
    }

    @Bean
    public ErrorPageRegistrar errorHandlerPages() {
        return registry -> registry.addErrorPages(new ErrorPage(ERROR_HANDLER_PATH));
    }
}
