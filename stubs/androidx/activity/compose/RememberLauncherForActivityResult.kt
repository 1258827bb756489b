/*
 * Stands in for androidx.activity.compose.rememberLauncherForActivityResult (androidx.activity:
 * activity-compose AAR): a launcher with its own request code whose result, while it is composed,
 * is parsed by the latest contract and handed to the latest onResult.
 */
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val activity = LocalContext.current as ComponentActivity
    val currentContract = rememberUpdatedState(contract)
    val currentOnResult = rememberUpdatedState(onResult)
    val launcher = remember(activity) {
        ManagedActivityResultLauncher(activity, currentContract, activity.nextRequestCode++)
    }
    DisposableEffect(launcher) {
        activity.resultCallbacks[launcher.requestCode] = { resultCode, data ->
            currentOnResult.value(currentContract.value.parseResult(resultCode, data))
        }
        onDispose { activity.resultCallbacks -= launcher.requestCode }
    }
    return launcher
}
