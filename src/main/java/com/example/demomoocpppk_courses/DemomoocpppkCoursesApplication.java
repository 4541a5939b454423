/*
 * Starts the Spring Boot application, and @EnableAsync lets @Async methods such as the signing
 * service's run on a background executor.
 */
package com.example.demomoocpppk_courses;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;

@SpringBootApplication
@EnableAsync
public class DemomoocpppkCoursesApplication {

  public static void main(String[] args) {
    SpringApplication.run(DemomoocpppkCoursesApplication.class, args);
  }

}
