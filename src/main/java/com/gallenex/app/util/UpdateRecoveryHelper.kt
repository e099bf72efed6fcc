package com.gallenex.app.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.gallenex.app.BuildConfig
import javax.inject.Inject
import javax.inject.Singleton

/**
 * UpdateRecoveryHelper
 *
 * Detecta atualizações do app e crash loops, e recomenda atrasos
 * para a inicialização USB/DSLR.
 * 
 * - Detecção de atualização via versionCode
 * - Suporte a crash loop detection
 * - Delay de 60s para operações USB após atualização
 */
@Singleton
class UpdateRecoveryHelper @Inject constructor(
    private val context: Context
) {
    data class UpdateInfo(
        val currentVersionCode: Int,
        val lastStoredVersionCode: Int,
        val updateDetectedAt: Long,
        val isPostUpdate: Boolean,
        val isInRecoveryPeriod: Boolean,
        val remainingRecoveryTimeMs: Long,
        val isInCrashLoop: Boolean = false,
        val recentRestartCount: Int = 0
    )
    
    companion object {
        private const val TAG = "UpdateRecoveryHelper"
        private const val PREFS_NAME = "update_recovery"
        
        private const val KEY_LAST_VERSION_CODE = "last_version_code"
        private const val KEY_UPDATE_DETECTED_AT = "update_detected_at"
        private const val KEY_RECOVERY_PERIOD_STARTED_AT = "recovery_period_started_at"
        private const val KEY_CRASH_LOOP_DETECTED_AT = "crash_loop_detected_at"
        private const val KEY_RESTART_TIMESTAMPS = "restart_timestamps"
        
        // Recovery period: se app reiniciar dentro desse tempo após update
        private const val RECOVERY_PERIOD_MS = 120000L  // 120 segundos
        
        // Delay após atualização para operações USB
        private const val POST_UPDATE_STARTUP_DELAY_MS = 60000L  // 60 segundos
        
        // Delay normal para startup
        private const val NORMAL_STARTUP_DELAY_MS = 2000L  // 2 segundos
        
        // Crash loop detection
        private const val MAX_RESTARTS_IN_WINDOW = 3
        private const val RESTART_WINDOW_MS = 60000L  // 60 segundos
        private const val CRASH_LOOP_COOLDOWN_MS = 120000L  // 2 minutos de cooldown
        
        // Versão atual do app
        private val CURRENT_VERSION_CODE = BuildConfig.VERSION_CODE
    }
    
    /**
     * Preferences are opened on first use, so constructing the singleton does no disk access.
     */
    private val prefs by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
    
    private var isFirstLaunchAfterUpdate = false
    private var isInCrashLoop = false
    private var recoveryPeriodStartedAt = 0L
    
    /**
     * Inicializa o helper e detecta estado de atualização e crash loop.
     * 
     * @return verdadeiro se for o primeiro lançamento após atualização
     */
    fun checkAndUpdateVersion(): Boolean {
        val lastVersionCode = prefs.getInt(KEY_LAST_VERSION_CODE, 0)
        val currentTime = System.currentTimeMillis()
        
        // Registrar esta inicialização para detecção de crash loop
        recordRestart(currentTime)
        
        // Detectar crash loop
        isInCrashLoop = detectCrashLoop(currentTime)
        if (isInCrashLoop) {
            Log.w(TAG, "🔴 CRASH LOOP DETECTED: Too many restarts in ${RESTART_WINDOW_MS/1000}s")
            Log.w(TAG, "   → Enabling extended recovery mode (${RECOVERY_PERIOD_MS/1000}s)")
            
            // Ativar cooldown
            if (prefs.getLong(KEY_CRASH_LOOP_DETECTED_AT, 0L) == 0L) {
                prefs.edit()
                    .putLong(KEY_CRASH_LOOP_DETECTED_AT, currentTime)
                    .putLong(KEY_RECOVERY_PERIOD_STARTED_AT, currentTime)
                    .apply()
            }
            
            // Carregar timestamp de recovery existente
            recoveryPeriodStartedAt = prefs.getLong(KEY_RECOVERY_PERIOD_STARTED_AT, 0L)
        }
        
        // Se versão anterior é menor que atual → foi atualizado
        isFirstLaunchAfterUpdate = lastVersionCode != 0 && lastVersionCode < CURRENT_VERSION_CODE
        
        if (isFirstLaunchAfterUpdate) {
            Log.i(TAG, "📦 POST-UPDATE DETECTED: $lastVersionCode -> $CURRENT_VERSION_CODE")
            Log.i(TAG, "   → Starting recovery period (${RECOVERY_PERIOD_MS/1000}s)")
            Log.i(TAG, "   → DSLR init will be delayed by ${POST_UPDATE_STARTUP_DELAY_MS/1000}s")
            
            // Salva nova versão e inicia período de recuperação
            prefs.edit()
                .putInt(KEY_LAST_VERSION_CODE, CURRENT_VERSION_CODE)
                .putLong(KEY_UPDATE_DETECTED_AT, currentTime)
                .putLong(KEY_RECOVERY_PERIOD_STARTED_AT, currentTime)
                .apply()
            
            recoveryPeriodStartedAt = currentTime
        } else if (lastVersionCode == 0) {
            // Primeira instalação
            Log.d(TAG, "Fresh install detected, saving version $CURRENT_VERSION_CODE")
            prefs.edit()
                .putInt(KEY_LAST_VERSION_CODE, CURRENT_VERSION_CODE)
                .apply()
        } else {
            // Verifica se ainda estamos no período de recuperação
            recoveryPeriodStartedAt = prefs.getLong(KEY_RECOVERY_PERIOD_STARTED_AT, 0L)
            
            if (isInRecoveryPeriod()) {
                Log.d(TAG, "Still in recovery period from previous restart")
            }
        }
        
        return isFirstLaunchAfterUpdate
    }
    
    /**
     * Registra um reinício/inicialização para crash loop detection.
     */
    private fun recordRestart(currentTime: Long) {
        // Limpar timestamps antigos (fora da janela) e adicionar timestamp atual
        val validTimestamps = getRecentRestarts().filter { 
            // Keeps only restarts younger than 60 s, then appends this launch, so the launch being
            // checked always counts toward the crash-loop threshold.
            currentTime - it < RESTART_WINDOW_MS 
        } + currentTime
        
        // Salvar (últimos 10)
        prefs.edit()
            .putString(KEY_RESTART_TIMESTAMPS, validTimestamps.takeLast(10).joinToString(","))
            .apply()
        
        Log.d(TAG, "Recorded restart (${validTimestamps.size} in last ${RESTART_WINDOW_MS/1000}s)")
    }
    
    /**
     * Obtém lista de reinícios recentes.
     */
    private fun getRecentRestarts(): List<Long> {
        // A missing or empty value yields no restarts. Entries that fail to parse as Long are
        // dropped rather than failing the launch.
        val timestampsStr = prefs.getString(KEY_RESTART_TIMESTAMPS, "") ?: ""
        if (timestampsStr.isEmpty()) return emptyList()
        
        // Filters again against the clock at call time, so entries that aged past 60 s since
        // recordRestart are not counted.
        val currentTime = System.currentTimeMillis()
        return timestampsStr.split(",")
            .mapNotNull { it.toLongOrNull() }
            .filter { currentTime - it < RESTART_WINDOW_MS }
    }
    
    /**
     * Detecta crash loop.
     */
    private fun detectCrashLoop(currentTime: Long): Boolean {
        val restarts = getRecentRestarts()
        
        // Se já foi detectado crash loop recentemente, manter estado
        val crashLoopStarted = prefs.getLong(KEY_CRASH_LOOP_DETECTED_AT, 0L)
        // Once a loop is recorded, this returns true for 120 s after that first detection,
        // whatever the current restart count.
        if (crashLoopStarted > 0L && currentTime - crashLoopStarted < CRASH_LOOP_COOLDOWN_MS) {
            return true
        }
        
        // Limpar se o cooldown expirou
        if (crashLoopStarted > 0L) {
            // After the cooldown the marker is removed, so a new loop can record a fresh start
            // time on the same launch.
            prefs.edit().remove(KEY_CRASH_LOOP_DETECTED_AT).apply()
        }
        
        // Detectar novo crash loop
        return restarts.size >= MAX_RESTARTS_IN_WINDOW
    }
    
    /**
     * Verifica se ainda estamos no período de recuperação pós-atualização
     * ou pós-crash loop.
     * 
     * @return verdadeiro se estiver em período de recuperação
     */
    fun isInRecoveryPeriod(): Boolean {
        // Em crash loop, sempre usar recovery extendido
        if (isInCrashLoop) {
            // Crash-loop recovery is measured from the detection time, independent of the normal
            // recovery start time.
            val crashLoopTime = prefs.getLong(KEY_CRASH_LOOP_DETECTED_AT, 0L)
            if (crashLoopTime > 0L) {
                val elapsed = System.currentTimeMillis() - crashLoopTime
                if (elapsed < RECOVERY_PERIOD_MS) {
                    return true
                }
            }
        }
        
        // Verificar período de recuperação normal
        if (recoveryPeriodStartedAt == 0L) {
            // Lazily reloads the persisted start time when the in-memory value is 0. This lets the
            // check work even if checkAndUpdateVersion took a path that did not load it.
            recoveryPeriodStartedAt = prefs.getLong(KEY_RECOVERY_PERIOD_STARTED_AT, 0L)
        }
        
        if (recoveryPeriodStartedAt == 0L) return false
        
        val elapsed = System.currentTimeMillis() - recoveryPeriodStartedAt
        val isInPeriod = elapsed < RECOVERY_PERIOD_MS
        
        // Se saiu do período, limpa o estado
        if (!isInPeriod && recoveryPeriodStartedAt > 0L) {
            // Reading the period after it expires removes the stored start and resets
            // isFirstLaunchAfterUpdate. Any caller of this check can therefore change later
            // results.
            clearRecoveryPeriod()
        }
        
        return isInPeriod
    }
    
    /**
     * Retorna o tempo restante do período de recovery em millisegundos.
     */
    fun getRemainingRecoveryTimeMs(): Long {
        if (!isInRecoveryPeriod()) return 0L
        
        // Measured from the normal recovery start. If it began 30 s ago, the result is 120000 -
        // 30000 = 90000 ms. The maxOf keeps the value at zero or above.
        val elapsed = System.currentTimeMillis() - recoveryPeriodStartedAt
        return maxOf(0L, RECOVERY_PERIOD_MS - elapsed)
    }
    
    /**
     * Retorna o delay recomendado para startup baseado no estado.
     * 
     * @return delay em millisegundos antes de tentar inicializar USB/DSLR
     */
    fun getRecommendedStartupDelay(): Long {
        return when {
            // Both branches give 60 s. After the first post-update launch, the longer delay lasts
            // only while the 120 s recovery period is still running.
            isFirstLaunchAfterUpdate -> POST_UPDATE_STARTUP_DELAY_MS
            isInRecoveryPeriod() -> POST_UPDATE_STARTUP_DELAY_MS
            else -> NORMAL_STARTUP_DELAY_MS
        }
    }
    
    /**
     * Indica se a inicialização USB deve ser adiada.
     * 
     * @return true se operações USB devem esperar
     */
    fun shouldDelayDslrInit(): Boolean {
        // isInCrashLoop is checked separately, so DSLR init stays delayed for this session's whole
        // crash-loop state, even after the recovery period has ended.
        return isFirstLaunchAfterUpdate || isInRecoveryPeriod() || isInCrashLoop
    }
    
    /**
     * Limpa o período de recuperação manualmente.
     * Apenas limpa recovery period, não crash loop.
     */
    fun clearRecoveryPeriod() {
        // Does nothing when no start time is held in memory. The crash-loop marker is deliberately
        // left for detectCrashLoop's cooldown to remove.
        if (recoveryPeriodStartedAt > 0L) {
            Log.d(TAG, "Clearing recovery period")
            prefs.edit()
                .remove(KEY_RECOVERY_PERIOD_STARTED_AT)
                .apply()
            recoveryPeriodStartedAt = 0L
            isFirstLaunchAfterUpdate = false
            // Não limpar crash loop aqui - será limpo após cooldown
        }
    }
    
    /**
     * Obtém informações detalhadas sobre o estado de atualização e crash loop.
     */
    fun getUpdateInfo(): UpdateInfo {
        // isPostUpdate is read before isInRecoveryPeriod runs. An expired period would clear
        // isFirstLaunchAfterUpdate, so this order affects the reported value.
        return UpdateInfo(
            currentVersionCode = CURRENT_VERSION_CODE,
            lastStoredVersionCode = prefs.getInt(KEY_LAST_VERSION_CODE, 0),
            updateDetectedAt = prefs.getLong(KEY_UPDATE_DETECTED_AT, 0L),
            isPostUpdate = isFirstLaunchAfterUpdate,
            isInRecoveryPeriod = isInRecoveryPeriod(),
            remainingRecoveryTimeMs = getRemainingRecoveryTimeMs(),
            isInCrashLoop = isInCrashLoop,
            recentRestartCount = getRecentRestarts().size
        )
    }
    
    /**
     * Verifica se está em crash loop.
     */
    fun isInCrashLoop(): Boolean = isInCrashLoop
}
