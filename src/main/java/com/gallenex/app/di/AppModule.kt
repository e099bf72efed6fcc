/*
 * Declares the app's Hilt singletons. Firestore and Firebase Storage come from their default
 * instances, and the config repository, R2 upload service, upload queue, update-recovery helper
 * and DSLR capture manager are built on top of them with the application Context. Because every
 * provider is @Singleton in SingletonComponent, a dependency such as UpdateRecoveryHelper is
 * created once, and that same object goes to DslrCaptureManager and to any other class that
 * injects it. The nested entry-point interfaces expose three of these singletons to classes Hilt
 * cannot inject.
 */
package com.gallenex.app.di

import android.content.Context

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.gallenex.app.camera.DslrCaptureManager
import com.gallenex.app.data.repository.ConfigRepository
import com.gallenex.app.data.repository.PhotoRepository
import com.gallenex.app.data.repository.TokenRepository
import com.gallenex.app.logging.RemoteLogger
import com.gallenex.app.upload.R2UploadService
import com.gallenex.app.upload.UploadQueueManager
import com.gallenex.app.util.UpdateRecoveryHelper

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    @Provides
    @Singleton
    fun provideFirebaseFirestore(): FirebaseFirestore {
        // Returns the default-app instance, and @Singleton makes the graph reuse it instead of
        // calling getInstance on each injection.
        return FirebaseFirestore.getInstance()
    }

    @Provides
    @Singleton
    fun provideFirebaseStorage(): FirebaseStorage {
        return FirebaseStorage.getInstance()
    }

    @Provides
    @Singleton
    fun provideConfigRepository(
        firestore: FirebaseFirestore,
        @ApplicationContext context: Context
    ): ConfigRepository {
        return ConfigRepository(firestore, context)
    }

    @Provides
    @Singleton
    fun provideR2UploadService(): R2UploadService {
        return R2UploadService()
    }

    /**
     * Hilt resolves every argument, so the queue shares the single Storage and R2 service
     * instances provided in this module.
     */
    @Provides
    @Singleton
    fun provideUploadQueueManager(
        @ApplicationContext context: Context,
        storage: FirebaseStorage,
        photoRepository: PhotoRepository,
        r2UploadService: R2UploadService
    ): UploadQueueManager {
        return UploadQueueManager(context, storage, photoRepository, r2UploadService)
    }

    @Provides
    @Singleton
    fun provideUpdateRecoveryHelper(@ApplicationContext context: Context): UpdateRecoveryHelper {
        return UpdateRecoveryHelper(context)
    }

    @Provides
    @Singleton
    fun provideDslrCaptureManager(
        @ApplicationContext context: Context,
        updateRecoveryHelper: UpdateRecoveryHelper
    ): DslrCaptureManager {
        // Receives the same UpdateRecoveryHelper singleton provided above, so both classes work
        // with one shared helper.
        return DslrCaptureManager(context, updateRecoveryHelper)
    }

    /**
     * Hilt EntryPoint to allow non-Hilt objects
     * to access Singleton dependencies.
     */
    @dagger.hilt.EntryPoint
    @InstallIn(SingletonComponent::class)
    interface TokenRepositoryEntryPoint {
        /**
         * Returns the component's single TokenRepository, the same object that constructor
         * injection hands out.
         */
        fun tokenRepository(): TokenRepository
    }

    /**
     * Hilt EntryPoint for RemoteLogger access in non-Hilt-injectable classes.
     */
    @dagger.hilt.EntryPoint
    @InstallIn(SingletonComponent::class)
    interface RemoteLoggerEntryPoint {
        fun remoteLogger(): RemoteLogger
    }

    /**
     * Hilt EntryPoint for ConfigRepository access in non-Hilt-injectable classes.
     */
    @dagger.hilt.EntryPoint
    @InstallIn(SingletonComponent::class)
    interface ConfigRepositoryEntryPoint {
        fun configRepository(): ConfigRepository
    }
}
