package com.cydaro.rds.util;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RLock;
import org.redisson.api.RMap;
import org.redisson.api.RedissonClient;
import org.springframework.stereotype.Component;

/**
 * Redis helper over the Redisson client: distributed locks, cached hashes and cached objects.
 */
@Component
public class RedisUtil {

    private final RedissonClient redissonClient;

    public RedisUtil(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    /**
     * Tries to take the lock named lockKey, waiting at most waitTime and holding it for leaseTime.
     */
    public boolean tryLock(String lockKey, long waitTime, long leaseTime, TimeUnit unit) {
        RLock lock = redissonClient.getLock(lockKey);
        try {
            return lock.tryLock(waitTime, leaseTime, unit);
        } catch (InterruptedException e) {
            // Callers call this without a try, so the interrupt is kept on the thread instead.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void unlock(String lockKey) {
        redissonClient.getLock(lockKey).unlock();
    }

    /**
     * Stores the entries in the Redis hash named key.
     */
    public <T> void setCacheMap(String key, Map<String, T> dataMap) {
        RMap<String, T> map = redissonClient.getMap(key);
        map.putAll(dataMap);
    }

    /**
     * Reads the whole Redis hash named key.
     */
    public <T> Map<String, T> getCacheMap(String key) {
        RMap<String, T> map = redissonClient.getMap(key);
        return map.readAllMap();
    }

    /**
     * Stores the value under key, expiring after timeout.
     */
    public <T> void setCacheObject(String key, T value, Duration timeout) {
        redissonClient.getBucket(key).set(value, timeout);
    }
}
