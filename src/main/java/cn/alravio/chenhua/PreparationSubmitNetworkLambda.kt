/*
 * Each call prepares the foreground network gate under the fixed tag morning_package_submit.
 */
package cn.alravio.chenhua

import cn.alravio.chenhua.generation.ForegroundNetworkGate

internal class PreparationSubmitNetworkLambda(
    private val networkGate: ForegroundNetworkGate
) : () -> Unit {
    override fun invoke() {
        networkGate.prepare("morning_package_submit")
    }
}
