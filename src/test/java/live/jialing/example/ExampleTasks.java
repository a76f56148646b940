/*
 * Background tasks for the tests: one @Async method that always throws, and one scheduled method
 * that logs. Both print the thread name so the tests can check which executor ran them.
 */
package live.jialing.example;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ExampleTasks {

    private static Logger logger = LoggerFactory.getLogger(ExampleTasks.class);

    @Async
    public void fail(String reason) {
        throw new IllegalStateException("async failure on " + Thread.currentThread().getName());
    }

    /**
     * Runs every 2000 ms once the context has started.
     */
    @Scheduled(fixedRate = 2000)
    public void tick() {
        logger.info("scheduled task on {}", Thread.currentThread().getName());
    }
}
