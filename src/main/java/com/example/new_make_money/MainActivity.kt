/*
 * Creates the app's native bridges on the Flutter engine's binary messenger when the engine is
 * configured and keeps them in fields. SaveRecoveryBridge gets lambdas that read the device code
 * from the system bridge and the seeds from the state bridge, so those two bridges must be
 * assigned before it invokes them. Only the recovery bridge is disposed in onDestroy.
 */
package com.example.new_make_money

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    private var soundBridge: BigMoneySoundBridge? = null
    private var systemBridge: BigMoneySystemBridge? = null
    private var stateBridge: BigMoneyStateBridge? = null
    private var saveRecoveryBridge: SaveRecoveryBridge? = null
    private var rankingBridge: BigMoneyRankingBridge? = null
    private var pangleAdBridge: BigMoneyPangleAdBridge? = null
    private var dirichletAdBridge: BigMoneyDirichletAdBridge? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        soundBridge = BigMoneySoundBridge(
            this,
            flutterEngine.dartExecutor.binaryMessenger,
        )
        systemBridge = BigMoneySystemBridge(
            this,
            flutterEngine.dartExecutor.binaryMessenger,
        )
        stateBridge = BigMoneyStateBridge(
            this,
            flutterEngine.dartExecutor.binaryMessenger,
        )
        // The providers run only when the recovery bridge calls them, and each !! throws if its
        // bridge field is null at that moment. Both fields are set just above, which is why this
        // assignment comes after them.
        saveRecoveryBridge = SaveRecoveryBridge(
            activity = this,
            messenger = flutterEngine.dartExecutor.binaryMessenger,
            deviceProvider = { systemBridge!!.recoveryDeviceCode() },
            seedProvider = { stateBridge!!.recoverySeeds() },
        )
        rankingBridge = BigMoneyRankingBridge(
            this,
            flutterEngine.dartExecutor.binaryMessenger,
        )
        // Unlike the other bridges, this one also receives the engine itself, not just its
        // messenger.
        pangleAdBridge = BigMoneyPangleAdBridge(
            this,
            flutterEngine.dartExecutor.binaryMessenger,
            flutterEngine,
        )
        dirichletAdBridge = BigMoneyDirichletAdBridge(
            this,
            flutterEngine.dartExecutor.binaryMessenger,
        )
    }

    override fun onDestroy() {
        saveRecoveryBridge?.dispose()
        super.onDestroy()
    }
}
