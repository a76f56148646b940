/*
 * Sets up shared web infrastructure. It registers HttpServletRequestReplacedFilter, the two
 * Jackson converters that wrap bodies in ResponseResult, a placeholder resolver and two thread
 * pools. The bounded pool from getExecutorService runs @Async methods, and uncaught exceptions
 * from those methods go to CustomAsyncExceptionHandler. The five-thread scheduled pool runs
 * @Scheduled tasks once configureTasks hands it to the registrar. Both pools are shut down with
 * the context, and they stay single instances because calls to @Bean methods on the proxied
 * configuration return the registered bean.
 */
package live.jialing.starter.web.config;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import live.jialing.core.exception.CustomAsyncExceptionHandler;
import live.jialing.starter.web.core.converter.MappingJackson2HttpMessageConverterEx;
import live.jialing.starter.web.core.converter.MappingJackson2XmlHttpMessageConverterEx;
import live.jialing.starter.web.core.filter.HttpServletRequestReplacedFilter;
import live.jialing.starter.web.core.filter.RestVoidFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ScheduledExecutorFactoryBean;
import org.springframework.scheduling.concurrent.ThreadPoolExecutorFactoryBean;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration
@EnableAsync
@EnableScheduling
public class ContextConfiguration implements AsyncConfigurer, SchedulingConfigurer {

    private static Logger logger = LoggerFactory.getLogger(ContextConfiguration.class);


    /**
     * No URL pattern is set, so the registration falls back to the default mapping of all
     * requests.
     */
    @Bean
    public FilterRegistrationBean requestReplacedFilterBean() {
        HttpServletRequestReplacedFilter replacedFilter = new HttpServletRequestReplacedFilter();
        FilterRegistrationBean filterRegistrationBean = new FilterRegistrationBean();
        filterRegistrationBean.setFilter(replacedFilter);
        return filterRegistrationBean;
    }

    @Bean
    public MappingJackson2HttpMessageConverterEx mappingJackson2HttpMessageConverterEx() {
        return new MappingJackson2HttpMessageConverterEx();
    }

    @Bean
    public MappingJackson2XmlHttpMessageConverterEx mappingJackson2XmlHttpMessageConverterEx() {
        return new MappingJackson2XmlHttpMessageConverterEx();
    }

    public FilterRegistrationBean restVoidFilterBean() {
        RestVoidFilter restVoidFilter = new RestVoidFilter();
        FilterRegistrationBean filterRegistrationBean = new FilterRegistrationBean();
        filterRegistrationBean.setFilter(restVoidFilter);
        filterRegistrationBean.addUrlPatterns("/*");
        filterRegistrationBean.addInitParameter("exclusions", "\\*.js,\\*.gif,\\*.jpg,\\*.png,\\*.css,\\*.ico," +
                "\\*.html,/druid/\\*");
        return filterRegistrationBean;
    }

    /**
     * Declared static so this post-processor can be created before the configuration class itself,
     * which lets ${...} placeholders resolve in other beans.
     */
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
        return new PropertySourcesPlaceholderConfigurer();
    }

    @Bean(destroyMethod = "shutdown")
    public ScheduledExecutorService getScheduledExecutorService() {
        // The factory is used outside the container, so afterPropertiesSet is called by hand to
        // create the pool before getObject hands it out.
        ScheduledExecutorFactoryBean scheduledExecutorFactoryBean = new ScheduledExecutorFactoryBean();
        scheduledExecutorFactoryBean.setPoolSize(5);
        scheduledExecutorFactoryBean.afterPropertiesSet();
        return scheduledExecutorFactoryBean.getObject();
    }

    @Bean(destroyMethod = "shutdown")
    public ExecutorService getExecutorService() {
        // Tasks first fill the 5 core threads, then queue up to 200, and only then grow the pool
        // toward 50 threads. With 50 threads busy and 200 tasks queued, DiscardOldestPolicy drops
        // the oldest queued task without an error to make room for the new one.
        ThreadPoolExecutorFactoryBean factory = new ThreadPoolExecutorFactoryBean();
        factory.setCorePoolSize(5);
        factory.setMaxPoolSize(50);
        factory.setQueueCapacity(200);
        factory.setAllowCoreThreadTimeOut(true);  //允许CoreThread超时关闭
        // Because core threads may time out, even the 5 core threads exit after 5 idle seconds, so
        // an idle pool can shrink to zero threads.
        factory.setKeepAliveSeconds(5);
        factory.setThreadNamePrefix("JiaLing-Executor-");
        // Daemon threads do not keep the JVM alive when the application exits.
        factory.setDaemon(true);
        factory.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
        // 线程池初始化
        factory.afterPropertiesSet();
        return factory.getObject();
    }

    @Override
    public Executor getAsyncExecutor() {
        // Called on the proxied configuration, so this returns the container's singleton pool
        // rather than building a second one.
        return getExecutorService();
    }

    @Override
    public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
        // Receives exceptions thrown from void @Async methods, which have no caller to pass them
        // back to.
        return new CustomAsyncExceptionHandler();
    }

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        // Logs how many cron, fixed-delay, fixed-rate and trigger tasks the registrar holds when
        // this callback runs.
        logger.info("定时任务注册 : Cron:{} - Delay:{} - Rate:{} - Trigger:{}",
                taskRegistrar.getCronTaskList().size(),
                taskRegistrar.getFixedDelayTaskList().size(),
                taskRegistrar.getFixedRateTaskList().size(),
                taskRegistrar.getTriggerTaskList().size());
        // Without a scheduler, the registrar would fall back to its own single-threaded executor;
        // this gives scheduled tasks the shared five-thread pool.
        taskRegistrar.setScheduler(getScheduledExecutorService());
    }

}
