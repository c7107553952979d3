package com.bradania.check.desktop

import com.bradania.check.ui.LaunchOptions

/**
 * The desktop app's launch flags, turned from the command line and an extra
 * whitespace-separated string into the [LaunchOptions] the shared UI takes.
 *
 * A flag is set either bare (`--name`) or as `name=true`; other values are
 * given as `name=value`.
 */
object DesktopLaunch {
    fun parse(args: List<String>, extra: String? = null): LaunchOptions {
        // A null or blank extra adds nothing; leading whitespace leaves an empty first piece,
        // hence the filter.
        val all = args + (extra ?: "").split(Regex("\\s+")).filter { it.isNotBlank() }
        val flags = HashSet<String>()
        val values = HashMap<String, String>()
        for (raw in all) {
            // Both prefixes are stripped, so --x, -x, ---x and x name one option.
            val t = raw.removePrefix("--").removePrefix("-")
            // Splits at the first '=', so a=b=c gives value b=c; a repeated name keeps its last
            // value.
            if ('=' in t) values[t.substringBefore('=')] = t.substringAfter('=') else flags += t
        }
        // Only exact lowercase true counts; a bare flag wins even beside name=false.
        fun on(name: String): Boolean = name in flags || values[name]?.toBooleanStrictOrNull() == true
        return LaunchOptions(
            reset = on("reset"),
            skipWelcome = on("skipWelcome"),
            openSample = on("openSample"),
            fakeModel = on("fakeModel"),
            offline = on("offline"),
            memoryGB = values["memoryGB"]?.toDoubleOrNull(),
            mainland = on("mainland"),
            showCompare = values["showCompare"]?.toIntOrNull(),
            tab = values["tab"],
            pro = on("pro"),
            sampleFreeLine = on("sampleFreeLine"),
            appUpdate = values["appUpdate"],
            // Forces the message language.
            language = values["lang"],
            // Opens a checking sheet at start.
            sheet = values["sheet"],
            fakeEngine = on("fakeEngine"),
            dumpResults = on("dumpResults"),
        )
    }
}
