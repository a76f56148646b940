/*
 * Test application that starts the starter by scanning the whole live.jialing package. It
 * registers the RestVoidFilter built by ContextConfiguration and fires one failing async task at
 * startup.
 */
package live.jialing.example;

import live.jialing.starter.web.config.ContextConfiguration;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;

/**
 * 示例应用：扫描 live.jialing 引入 starter
 */
@SpringBootApplication(scanBasePackages = "live.jialing")
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public FilterRegistrationBean restVoidFilterBean(ContextConfiguration contextConfiguration) {
        // Uses the registration built by ContextConfiguration instead of creating the filter here.
        return contextConfiguration.restVoidFilterBean();
    }

    @Bean
    public CommandLineRunner asyncFailure(ExampleTasks tasks) {
        // Runs once after startup. Because fail is @Async, the call returns at once and the
        // exception is raised on the executor thread.
        return args -> tasks.fail("startup");
    }
}
