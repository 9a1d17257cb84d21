/*
 * Runs the program's main and checks the lines it prints and the Redis keys it leaves, using one
 * Spring context built from RedissonClientConfig and shared by every test. The static fields build
 * that context when the class loads, and closeContext closes it once all tests finish. The first
 * two tests delete testMap and testObject first, so leftovers from earlier runs can't satisfy
 * their checks. Two other tests build their own contexts to check shutdown on close and failure
 * when no server listens.
 */
package com.cydaro.rds;

import static org.junit.jupiter.api.Assertions.*;

import com.cydaro.rds.config.RedissonClientConfig;
import com.cydaro.rds.util.RedisUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.redisson.api.RBucket;
import org.redisson.api.RKeys;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The program's own run, and RedisUtil beside it, against the server named by redis.address with
 * no password.
 */
class RedissonTestAppTest {

    /**
     * If the server is unreachable, this throws at class load and every test in the class fails.
     */
    static final AnnotationConfigApplicationContext context =
            new AnnotationConfigApplicationContext(RedissonClientConfig.class);
    static final RedisUtil redisUtil = context.getBean(RedisUtil.class);
    static final RedissonClient client = context.getBean(RedissonClient.class);
    static final RKeys keys = client.getKeys();

    @AfterAll
    static void closeContext() {
        context.close();
    }

    /**
     * Swaps System.out for a buffer while main runs; the finally restores the real stream even if
     * main throws.
     */
    static List<String> runMain() {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer before it is read.
        System.setOut(new PrintStream(captured, true));
        try {
            RedissonTestApp.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        return captured.toString().lines().toList();
    }

    @Test
    void runLocksCachesAndReleases() {
        keys.delete("testMap", "testObject");
        assertEquals(List.of("Lock acquired: true", "hello from redis", "Lock released"), runMain());
        Map<String, String> stored = Map.of("key", "hello from redis");
        assertEquals(stored, redisUtil.getCacheMap("testMap"));
        RBucket<Object> object = client.getBucket("testObject");
        assertEquals(stored, object.get());
        long ttl = object.remainTimeToLive();
        // The remaining time must be positive and at most 60,000 ms, so the object expires within
        // a minute.
        assertTrue(ttl > 0 && ttl <= 60_000, "ttl " + ttl);
    }

    @Test
    void lockKeepsOtherHoldersOutUntilUnlocked() {
        keys.delete("testMap", "testObject");
        // This context's client is another holder than the one main builds.
        assertTrue(redisUtil.tryLock("myLockKey", 100L, 10_000L, TimeUnit.MILLISECONDS));
        try {
            // With the lock held elsewhere, main prints only the failure line.
            assertEquals(List.of("Lock acquired: false"), runMain());
        } finally {
            redisUtil.unlock("myLockKey");
        }
        // Neither key was written while main lacked the lock.
        assertEquals(0, keys.countExists("testMap", "testObject"));
        assertEquals("Lock acquired: true", runMain().get(0));
    }

    @Test
    void closingTheContextShutsTheClientDown() {
        AnnotationConfigApplicationContext closed =
                new AnnotationConfigApplicationContext(RedissonClientConfig.class);
        RedissonClient closedClient = closed.getBean(RedissonClient.class);
        closed.close();
        assertTrue(closedClient.isShutdown());
    }

    @Test
    void contextFailsWhenNoServerListens() throws Exception {
        int port;
        // Port 0 asks for any free port; closing the socket leaves nothing listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String address = System.getProperty("redis.address");
        System.setProperty("redis.address", "redis://localhost:" + port);
        try {
            assertThrows(BeanCreationException.class,
                    () -> new AnnotationConfigApplicationContext(RedissonClientConfig.class));
        } finally {
            // Puts the address back so later contexts reach the real server.
            System.setProperty("redis.address", address);
        }
    }
}
