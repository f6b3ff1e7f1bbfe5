/*
 * Function object that calls the network gate's prepare with the operation name "dream_package".
 */
package cn.alravio.chenhua

import cn.alravio.chenhua.generation.ForegroundNetworkGate

internal class DreamCloudPreparation(private val networkGate: ForegroundNetworkGate) : () -> Unit {
    override fun invoke() {
        networkGate.prepare(operationName = "dream_package")
    }
}
