/*
 * Configures MVC multipart handling, bean validation, JSON conversion with java.time and Optional
 * support, and two custom type converters. extendMessageConverters inserts at index 0 three times,
 * so the final order is a String reader, the SSE converter, then this Jackson converter, then the
 * framework's existing converters.
 */
package com.calvitra.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.calvitra.license.converter.LicenseTypeConverter;
import com.calvitra.readability.converter.IssueMaskConverter;
import com.calvitra.sse.mvc.SseWireDataConverter;

import jakarta.validation.Validator;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.format.FormatterRegistry;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebConfig implements WebMvcConfigurer {

	@Bean
	public MultipartResolver multipartResolver() {

		return new StandardServletMultipartResolver();
	}

	@Bean
	public Validator localValidatorFactoryBean() {

		return new LocalValidatorFactoryBean();
	}

	@Bean
	public MappingJackson2HttpMessageConverter mappingJackson2HttpMessageConverter() {
		final MappingJackson2HttpMessageConverter mappingJackson2HttpMessageConverter = new MappingJackson2HttpMessageConverter();
		// JavaTimeModule adds java.time types and Jdk8Module adds Optional and related types to
		// JSON conversion.
		mappingJackson2HttpMessageConverter.setObjectMapper(new ObjectMapper().registerModules(new JavaTimeModule(), new Jdk8Module()));
		return mappingJackson2HttpMessageConverter;
	}


	@Override
	public void extendMessageConverters(final List<HttpMessageConverter<?>> converters) {
		// Inside a @Configuration class this call returns the container's bean, so the inserted
		// converter shares that bean's ObjectMapper and its registered modules.
		converters.add(0, new MappingJackson2HttpMessageConverter(mappingJackson2HttpMessageConverter().getObjectMapper()));
		// SseWireDataConverter is placed ahead of the Jackson converter.
		converters.add(0, new SseWireDataConverter());
		// The MCP transport on /mcp reads each JSON-RPC body as a String, which the JSON converters
		// (this one and the bean above, both ahead of the framework's String converter) cannot do:
		// a String body is read as it is, first; nothing is written with this converter.
		converters.add(0, new StringHttpMessageConverter(StandardCharsets.UTF_8) {
			@Override
			public boolean canWrite(final Class<?> clazz, final MediaType mediaType) {
				return false;
			}
		});
	}

	@Override
	public void addFormatters(FormatterRegistry registry) {
		// These converters join MVC's conversion service and are used when binding request values
		// to their target types.
		registry.addConverter(new LicenseTypeConverter());
		registry.addConverter(new IssueMaskConverter());
	}
}
