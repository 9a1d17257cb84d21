/*
 * Starts a Spring context from the Redisson configuration and takes the RedisUtil bean from it.
 * Under a Redis lock it writes a map, reads one entry back, and stores the map again as an object
 * that expires after one minute, then releases the lock and closes the context.
 */
package com.cydaro.rds;

import com.cydaro.rds.config.RedissonClientConfig;
import com.cydaro.rds.util.RedisUtil;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Redisson test application.
 */
public class RedissonTestApp {

    public static void main(String[] args) {
        AnnotationConfigApplicationContext context =
                new AnnotationConfigApplicationContext(RedissonClientConfig.class);
        RedisUtil redisUtil = context.getBean(RedisUtil.class);

        // Test distributed lock example
        String lockKey = "myLockKey";
        // Everything in the block below runs only if the lock is acquired within the given
        // millisecond limits; otherwise the app prints false and shuts down.
        boolean isLocked = redisUtil.tryLock(lockKey, 100L, 1000L, TimeUnit.MILLISECONDS);
        System.out.println("Lock acquired: " + isLocked);
        if (isLocked) {
            try {
                // Test cache map example
                Map<String, String> testMap = new HashMap<>();
                testMap.put("key", "hello from redis");
                redisUtil.setCacheMap("testMap", testMap);

                // Get the cache map
                Map<String, String> getMap = redisUtil.getCacheMap("testMap");
                System.out.println(getMap.get("key"));

                // Test cache object example
                redisUtil.setCacheObject("testObject", testMap, Duration.ofMinutes(1));
                // Simulate work while holding the lock
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again here; execution still reaches the unlock below.
                Thread.currentThread().interrupt();
            }
            redisUtil.unlock(lockKey);
            System.out.println("Lock released");
        }

        // Closing the context lets Spring call the Redisson client's inferred shutdown method,
        // which releases its connections.
        context.close();
    }
}
