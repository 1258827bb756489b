/*
 * Stands in for androidx.activity.ComponentActivity (androidx.activity AAR, not served as a jar):
 * an Activity that is a LifecycleOwner whose lifecycle follows its callbacks. It also holds what
 * the Compose stand-ins register: the offscreen Compose host of setContent (its rememberSaveable
 * values go into the saved instance state), the BackHandlers (onBackPressed goes to the innermost
 * enabled one) and the activity-result launchers (results come back through onActivityResult and
 * onRequestPermissionsResult).
 */
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.ComposeHost
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

open class ComponentActivity : Activity(), LifecycleOwner {

    private val registry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle get() = registry

    /** The composition setContent hosts; closed on destroy. */
    var composeHost: ComposeHost? = null
        internal set

    /** The composed BackHandlers in registration order: the last enabled one is the innermost. */
    internal val backCallbacks = mutableListOf<BackCallback>()

    /** Result callbacks of the composed launchers, by request code. */
    internal val resultCallbacks = mutableMapOf<Int, (Int, Intent?) -> Unit>()
    internal var nextRequestCode = 1

    /** What the composition saved before the activity was recreated. */
    internal var savedComposeState: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        savedComposeState = savedInstanceState?.getBundle(COMPOSE_STATE)
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        composeHost?.close()
        composeHost = null
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        composeHost?.let { outState.putBundle(COMPOSE_STATE, it.saveState()) }
    }

    @Deprecated("Deprecated in Android")
    override fun onBackPressed() {
        val callback = backCallbacks.lastOrNull { it.enabled }
        if (callback != null) callback.onBack() else super.onBackPressed()
    }

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = resultCallbacks[requestCode]
        if (callback != null) callback(resultCode, data) else super.onActivityResult(requestCode, resultCode, data)
    }

    /** Handed on as the result intent RequestPermission parses, as androidx does. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val callback = resultCallbacks[requestCode]
            ?: return super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        callback(
            RESULT_OK,
            Intent()
                .putExtra(ActivityResultContracts.RequestPermission.EXTRA_PERMISSIONS, permissions)
                .putExtra(ActivityResultContracts.RequestPermission.EXTRA_PERMISSION_GRANT_RESULTS, grantResults),
        )
    }

    /** One composed BackHandler. */
    internal class BackCallback(var enabled: Boolean, var onBack: () -> Unit)

    private companion object {
        const val COMPOSE_STATE = "androidx.activity.compose.state"
    }
}
