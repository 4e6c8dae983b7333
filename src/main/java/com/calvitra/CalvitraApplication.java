package com.calvitra;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts the back end: component scan of com.calvitra, with scheduling (the {@code @Scheduled}
 * pollers and reapers) and asynchronous methods (the {@code @Async} listeners and services).
 */
@SpringBootApplication
@EnableScheduling
@EnableAsync
public class CalvitraApplication {

    public static void main(String[] args) {
        SpringApplication.run(CalvitraApplication.class, args);
    }
}
