/*
 * Builds the single RedissonClient bean for one Redis server, taking connection, pool, timeout and
 * retry settings from properties, each with a fallback. It also makes Redisson store values as
 * Jackson JSON. The component scan registers the util package's RedisUtil bean, which the test app
 * fetches from the context by type.
 */
package com.cydaro.rds.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.codec.JsonJacksonCodec;
import org.redisson.config.Config;
import org.redisson.config.SingleServerConfig;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Redisson client configuration.
 */
@Configuration
@ComponentScan("com.cydaro.rds.util")
public class RedissonClientConfig {

    @Value("${redis.address:redis:}")
    private String redisAddress;

    /**
     * With no property set, the SpEL expression yields null, so no password is sent.
     */
    @Value("${redis.password:#{null}}")
    private String redisPassword;

    /**
     * When a property is missing, Spring injects the text after the first colon. Injection then
     * overwrites these field initializers, so they matter only if the class is built outside
     * Spring.
     */
    @Value("${redis.database:0}")
    private Integer redisDatabase = 0;

    @Value("${redis.connect.timeout:3000}")
    private Integer redisConnectTimeout = 3000;

    @Value("${redis.connection.idle.timeout:10000}")
    private Integer redisConnectionIdleTimeout = 10000;

    @Value("${redis.connection.ping.interval:1000}")
    private Integer redisConnectionPingInterval = 1000;

    @Value("${redis.timeout:2000}")
    private Integer timeout = 2000;

    @Value("${redis.connection.pool.min.size:50}")
    private Integer redisConnectionPoolMinSize;

    @Value("${redis.connection.pool.max.size:200}")
    private Integer redisConnectionPoolMaxSize;

    @Value("${redis.retry.attempts:3}")
    private Integer redisRetryAttempts = 3;

    @Value("${redis.retry.interval:200}")
    private Integer redisRetryInterval = 200;

    @Bean
    public RedissonClient redissonClient() {
        Config redissonConfig = new Config();
        SingleServerConfig serverConfig = redissonConfig.useSingleServer();
        serverConfig.setAddress(redisAddress);
        serverConfig.setConnectionMinimumIdleSize(redisConnectionPoolMinSize);
        serverConfig.setConnectionPoolSize(redisConnectionPoolMaxSize);
        serverConfig.setDatabase(redisDatabase);
        serverConfig.setPassword(redisPassword);
        // All timeouts and intervals here are in milliseconds. With the defaults, a command waits
        // up to 2000 ms for a reply and is retried up to 3 times, 200 ms apart.
        serverConfig.setConnectTimeout(redisConnectTimeout);
        serverConfig.setIdleConnectionTimeout(redisConnectionIdleTimeout);
        serverConfig.setPingConnectionInterval(redisConnectionPingInterval);
        serverConfig.setTimeout(timeout);
        serverConfig.setRetryAttempts(redisRetryAttempts);
        serverConfig.setRetryInterval(redisRetryInterval);

        // 创建带有 JavaTimeModule 的 ObjectMapper，对于 LocalDateTime 等进行处理
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new JavaTimeModule());

        // 指定序列化方式
        redissonConfig.setCodec(new JsonJacksonCodec(objectMapper));

        // Redisson.create opens the minimum idle connections at once, so a wrong address or
        // password fails during context start-up. The Jackson codec set above applies to every
        // value this client reads or writes.
        return Redisson.create(redissonConfig);
    }

}
