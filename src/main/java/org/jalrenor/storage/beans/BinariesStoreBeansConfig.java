/*
 * Wires the binary-store module into Spring by building each service from the beans it depends on.
 * Spring orders creation from the method parameters. BinaryStoreConfigService supplies the JDBC
 * helper, database type and tunables to the DAOs. The DAOs are wrapped by database services, and
 * these are combined with the transaction handler, cache manager, tenant service, metric registry
 * factory, executor factory and config decrypter into a single BinaryServiceImpl, exposed as
 * InternalBinaryService. The tracer chosen here feeds the executor factory, and the metrics
 * collector reads from the finished binary service.
 */
package org.jalrenor.storage.beans;

import io.opentelemetry.api.trace.Tracer;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.metrics.model.MetricProvider;
import org.jalrenor.storage.authentication.AuthenticationTokenProvider;
import org.jalrenor.storage.binstore.BinaryServiceImpl;
import org.jalrenor.storage.binstore.InternalBinaryService;
import org.jalrenor.storage.binstore.concurrent.BinaryStoreExecutorFactoryImpl;
import org.jalrenor.storage.binstore.config.BinaryProviderConfigDecrypter;
import org.jalrenor.storage.binstore.config.BinaryProviderConfigEncrypterImpl;
import org.jalrenor.storage.binstore.db.dao.BinariesDao;
import org.jalrenor.storage.binstore.db.dao.RemoteBinaryTaskDao;
import org.jalrenor.storage.binstore.db.services.BinariesDbServiceImpl;
import org.jalrenor.storage.binstore.db.services.TransactionHandlerImpl;
import org.jalrenor.storage.binstore.ifc.BinaryProviderConfigEncrypter;
import org.jalrenor.storage.binstore.metrics.FileProvidersMetricCollector;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistryFactory;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistryFactoryImpl;
import org.jalrenor.storage.binstore.metrics.ThreadPoolMetricsCollector;
import org.jalrenor.storage.binstore.providers.cachefs.CacheManager;
import org.jalrenor.storage.binstore.providers.cachefs.SingleTenantCacheManager;
import org.jalrenor.storage.binstore.service.BinariesDbService;
import org.jalrenor.storage.binstore.service.TransactionHandler;
import org.jalrenor.storage.binstore.tenants.SingleStorageTenantServiceImpl;
import org.jalrenor.storage.binstore.tenants.StorageTenantService;
import org.jalrenor.storage.concurrent.BinaryStoreExecutorFactory;
import org.jalrenor.storage.config.BinaryStoreConfigService;
import org.jalrenor.storage.config.BinaryStoreConstValues;
import org.jalrenor.storage.mpu.db.dao.MultipartUploadsDao;
import org.jalrenor.storage.mpu.db.service.MultipartUploadDbServiceImpl;
import org.jalrenor.storage.mpu.service.MultipartUploadDbService;
import org.jalrenor.storage.opentracing.BinaryStoreTracer;
import org.jalrenor.storage.opentracing.legacy.BinaryStoreLegacyTracer;
import org.jalrenor.storage.opentracing.otel.BinaryStoreTelemetryTracer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
public class BinariesStoreBeansConfig {

    /**
     * injects beans for binaries store module services
     */
    public BinariesStoreBeansConfig() {
        log.info("injecting spring beans for binary-store-code module");
    }

    /**
     * Each tunable is read once, when the bean is created, so changing the config later does not
     * affect this DAO. The chunk and bulk sizes and the delay are read as ints, while
     * totalSizeUseChunks is read as a boolean.
     */
    @Bean
    public BinariesDao binariesDao(BinaryStoreConfigService configService) {
        return BinariesDao.builder()
                .binaryProviderPruneChunkSizeInt(configService.getIntlValue(BinaryStoreConstValues.binaryProviderPruneChunkSize))
                .dbOperationsBulkSizeInt(configService.getIntlValue(BinaryStoreConstValues.dbOperationsBulkSize))
                .dbType(configService.getDbType())
                .jdbcHelper(configService.getJdbcHelper())
                .totalSizeUseChunks(configService.getBoolValue(BinaryStoreConstValues.totalSizeUseChunks))
                .totalSizeQueryChunkSize(configService.getIntlValue(BinaryStoreConstValues.totalSizeQueryChunkSize))
                .totalSizeDelayMillis(configService.getIntlValue(BinaryStoreConstValues.totalSizeDelayMillis))
                .build();
    }

    @Bean
    public MultipartUploadsDao multipartUploadsDao(BinaryStoreConfigService configService) {
        return new MultipartUploadsDao(configService.getJdbcHelper(), configService.getDbType());
    }

    /**
     * Uses the same JDBC helper and database type as the other DAOs, so remote tasks live in the
     * same data database as the binaries records.
     */
    @Bean
    public RemoteBinaryTaskDao binariesRemoteBinaryTaskDao(BinaryStoreConfigService binaryStoreConfigService) {
        return new RemoteBinaryTaskDao(binaryStoreConfigService.getJdbcHelper(), binaryStoreConfigService.getDbType());
    }

    @Bean
    public BinariesDbService binariesDbService(BinariesDao binariesDao) {
        return new BinariesDbServiceImpl(binariesDao);
    }

    @Bean
    public MultipartUploadDbService multipartUploadDbService(MultipartUploadsDao multipartUploadsDao) {
        return new MultipartUploadDbServiceImpl(multipartUploadsDao);
    }

    @Bean
    public TransactionHandler binaryTransactionHandler() {
        return new TransactionHandlerImpl();
    }

    @Bean
    public CacheManager cacheManager() {
        return new SingleTenantCacheManager();
    }

    /**
     * The constructor call below takes its arguments in a different order from this parameter
     * list: the decrypter comes fourth and the multipart service comes before the metric registry
     * factory. Reorder carefully when adding a dependency.
     */
    @Bean
    public InternalBinaryService binaryInternalService(BinariesDbService binariesDbService, RemoteBinaryTaskDao remoteBinaryTaskDao,
                                                       AuthenticationTokenProvider authenticationTokenProvider,
                                                       BinaryStoreConfigService binaryStoreConfigService,
                                                       TransactionHandler transactionHandler,
                                                       BinaryStoreExecutorFactory binaryStoreExecutorFactory,
                                                       BinaryProviderConfigDecrypter binaryProviderConfigDecrypter,
                                                       StorageMetricRegistryFactory storageMetricRegistryFactory,
                                                       MultipartUploadDbService multipartUploadDbService,
                                                       StorageTenantService storageTenantService,
                                                       CacheManager cacheManager) {
        return new BinaryServiceImpl(binariesDbService, remoteBinaryTaskDao, authenticationTokenProvider,
                binaryProviderConfigDecrypter,
                binaryStoreConfigService, transactionHandler, binaryStoreExecutorFactory, multipartUploadDbService,
                storageMetricRegistryFactory, storageTenantService, cacheManager
        );
    }

    /**
     * Exposes the binary service's metrics through the generic MetricProvider type, which makes
     * this collector depend on binaryInternalService being created first.
     */
    @Bean
    public MetricProvider binaryServiceMetricsProvider(InternalBinaryService binaryService) {
        return new FileProvidersMetricCollector(binaryService);
    }

    @Bean
    public StorageTenantService storageTenantService() {
        return new SingleStorageTenantServiceImpl();
    }

    @Bean
    public StorageMetricRegistryFactory storageMetricRegistryFactory() {
        return new StorageMetricRegistryFactoryImpl();
    }

    @Bean
    public ThreadPoolMetricsCollector threadPoolMetricsCollector() {
        return new ThreadPoolMetricsCollector();
    }

    /**
     * Spring injects an empty Optional when no OpenTelemetry Tracer bean exists, and the property
     * defaults to false when unset. The OpenTelemetry tracer is used only when a Tracer bean is
     * present and legacy mode is not forced. Setting the property to true, or having no Tracer
     * bean, falls back to the legacy tracer taken from the config service.
     */
    @Bean
    public BinaryStoreTracer binaryStoreTracer(BinaryStoreConfigService binaryStoreConfigService,
                                               Optional<Tracer> telemetryTracer,
                                               @Value("${jfrog.tracing.force-legacy:false}") boolean forceLegacyTracer) {
        if (!forceLegacyTracer && !telemetryTracer.isEmpty()) {
            return new BinaryStoreTelemetryTracer(telemetryTracer.get());
        }
        return new BinaryStoreLegacyTracer(binaryStoreConfigService.getTracer());
    }

    /**
     * The direct threadPoolMetricsCollector() call goes through the Configuration class proxy, so
     * it returns the same singleton bean rather than a second collector. Every executor created by
     * this factory also carries the tracer selected above.
     */
    @Bean
    public BinaryStoreExecutorFactory binaryStoreExecutorFactory(BinaryStoreTracer tracer) {
        return new BinaryStoreExecutorFactoryImpl(threadPoolMetricsCollector(), tracer);
    }

    /**
     * Encrypter and decrypter are two separate BinaryProviderConfigEncrypterImpl instances built
     * from the same master key. That class implements both interfaces, so values encrypted by one
     * bean can be decrypted by the other.
     */
    @Bean
    public BinaryProviderConfigEncrypter binaryProviderConfigEncrypter(BinaryStoreConfigService configService) {
        return new BinaryProviderConfigEncrypterImpl(configService.getJfrogMasterKey());
    }


    @Bean
    public BinaryProviderConfigDecrypter binaryProviderConfigDecrypter(BinaryStoreConfigService configService) {
        return new BinaryProviderConfigEncrypterImpl(configService.getJfrogMasterKey());
    }

}
