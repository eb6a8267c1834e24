/*
 * Turns a PermissionResult into a numeric status or an error, sent through a JsCallback reporter.
 * invoke hands every result to handleResult, which chooses one of two mappings by mode. In mode 0,
 * a grant reports helper.permissionStatus(false). In every other mode, a grant reports 1, 5 or 2,
 * computed from hasPermission and isBackgroundSufficient. Both mappings report 4 for
 * UPGRADE_TO_FINE and 3 for DENIED, and raise an error for NULL_ACTIVITY.
 */
package app.permission

import kc.ResultReporterImpl
import lc.JsCallback

/**
 * Reports a permission ask result to the reporter.
 */
internal class PermissionAskCallback(
    reporter: ResultReporterImpl,
    val requester: PermissionHelper,
    private val mode: Int
) : (PermissionResult) -> Unit {

    /**
     * Only the success and error calls of JsCallback are made on this reporter.
     */
    private val reporter: JsCallback = reporter

    override fun invoke(askResult: PermissionResult) {
        when (mode) {
            0 -> handleResult(askResult)
            else -> handleResult(askResult)
        }
    }

    private fun handleResult(askResult: PermissionResult) {
        val helper = requester
        val reporter = this.reporter

        //@formatter:off
        when(mode) {
            0 -> {
                when (askResult) {

                    PermissionResult.GRANTED -> {
                        // Whatever permissionStatus(false) returns is passed on unchanged, unlike
                        // the computed status in the other branch.
                        val isBackgroundSufficient = helper.permissionStatus(false)
                        reporter.success(isBackgroundSufficient)
                    }

                    PermissionResult.UPGRADE_TO_FINE -> {
                        reporter.success(4)
                    }

                    PermissionResult.DENIED -> {
                        reporter.success(3)
                    }

                    PermissionResult.NULL_ACTIVITY -> {
                        // The three arguments are an error code, a message and details; no success
                        // value is sent in this case.
                        reporter.error("NullActivity", "Cannot ask for location permission.",
                            "Looks like called from non-Activity.")
                    }
                }
            }

            else -> {
                when (askResult) {

                    PermissionResult.GRANTED -> {
                        val favouredMethod = helper.hasPermission()
                        val isBackgroundSufficient = helper.isBackgroundSufficient()

                        // With hasPermission true and isBackgroundSufficient false the status is
                        // 5; with hasPermission false it is 2, whatever the background check
                        // gives.
                        val status =
                            if ( favouredMethod && isBackgroundSufficient )
                                1
                            else if ( favouredMethod )
                                5
                            else 2

                        reporter.success(status)
                    }

                    PermissionResult.UPGRADE_TO_FINE -> {
                        reporter.success(4)
                    }

                    PermissionResult.DENIED -> {
                        reporter.success(3)
                    }

                    PermissionResult.NULL_ACTIVITY -> {
                        reporter.error("NullActivity", "Cannot ask for location permission.",
                            "Looks like called from non-Activity.")
                    }
                }
            }
        }
    }
}
