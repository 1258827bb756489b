/*
 * Stands in for androidx.activity.compose.ManagedActivityResultLauncher (androidx.activity:
 * activity-compose AAR): launch starts the contract's intent for a result, or asks for the
 * permissions of a RequestPermission contract; the answer comes back through the activity.
 */
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.State

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity,
    private val contract: State<ActivityResultContract<I, O>>,
    internal val requestCode: Int,
) {
    fun launch(input: I) {
        val intent = contract.value.createIntent(activity, input)
        if (intent.action == ActivityResultContracts.RequestPermission.ACTION_REQUEST_PERMISSIONS) {
            activity.requestPermissions(
                intent.getStringArrayExtra(ActivityResultContracts.RequestPermission.EXTRA_PERMISSIONS)!!,
                requestCode,
            )
        } else {
            @Suppress("DEPRECATION")
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
