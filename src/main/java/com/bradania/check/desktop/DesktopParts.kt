/*
 * Bundles the desktop pieces that DesktopPlatform reads: the engine-load check, memory size, the
 * model, secret and purchase stores, the mainland check, and a factory that builds DesktopTools
 * from two gate lambdas. It also holds start, resume and trail-summary hooks, whose defaults do
 * nothing or return null. DesktopPlatform calls the function-typed members on each use, so their
 * answers are never cached.
 */
package com.bradania.check.desktop

import com.bradania.check.app.ClientInfo
import com.bradania.check.app.DemoModelStore
import com.bradania.check.app.DemoPurchaseStore
import com.bradania.check.app.LocalModelStore
import com.bradania.check.app.MemorySecretStore
import com.bradania.check.app.OwnKeyKeyTester
import com.bradania.check.app.PurchaseChannel
import com.bradania.check.app.PurchaseStore
import com.bradania.check.app.SecretStore
import com.bradania.check.ui.LaunchOptions
import kotlinx.coroutines.CoroutineScope
import java.lang.management.ManagementFactory

/**
 * 桌面平台实现组装。judgeEngineLoads 判断引擎能否加载，demo 直接为真。
 */
class DesktopParts(
    val judgeEngineLoads: () -> Boolean,
    val physicalMemory: Long,
    val models: LocalModelStore,
    val ownKeySecrets: SecretStore,
    val ownKeyTester: OwnKeyKeyTester?,
    val purchases: PurchaseStore,
    val isMainland: () -> Boolean,
    val tools: (() -> Boolean, () -> Boolean) -> DesktopTools,
    /** 启动动作，缺省为空 */
    val start: () -> Unit = {},
    /** 续跑入口（挂起），缺省为空 */
    val resumed: suspend () -> Unit = {},
    /** 缺省返回 null */
    val trailSummary: (String) -> String? = { null },
    val removeTrailSummary: (String) -> Unit = {}
) {
    // Inputs for building the parts. The openUrl, storeSignal and language callbacks forward to
    // the DesktopPlatform's current state when they are invoked. demo() reads only launch,
    // isRelease and scope.
    class Input(
        val launch: LaunchOptions,
        val isRelease: Boolean,
        val demo: Boolean,
        val folders: DesktopFolders,
        val scope: CoroutineScope,
        val client: ClientInfo,
        val env: (String) -> String?,
        val openUrl: (String) -> Unit,
        val storeSignal: (String, Map<String, String>) -> Unit,
        val language: () -> String
    )

    // memory() turns any failure into 0, including the cast failing when the JVM's bean is not the
    // com.sun.management type. demo() accepts unsigned items only outside release builds. It
    // always reports the engine as loadable and the region as not mainland, keeps keys only in
    // memory, and has no key tester.
    companion object {
        /** 物理内存总量；取不到时为 0 */
        fun memory(): Long = runCatching {
            (ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean).totalMemorySize
        }.getOrDefault(0L)

        /** demo 组装：假模型 store、内存密钥、demo 购买；非 release 时允许未签名 */
        fun demo(input: Input): DesktopParts = DesktopParts(
            judgeEngineLoads = { true },
            physicalMemory = memory(),
            models = DemoModelStore(
                fakeModel = input.launch.fakeModel,
                allowUnsigned = !input.isRelease,
                scope = input.scope
            ),
            ownKeySecrets = MemorySecretStore(),
            ownKeyTester = null,
            purchases = DemoPurchaseStore(
                PurchaseChannel.DIRECT,
                allowUnsigned = !input.isRelease,
                startPro = input.launch.pro
            ),
            isMainland = { false },
            tools = { model, key -> DesktopTools(model, key) }
        )
    }
}
