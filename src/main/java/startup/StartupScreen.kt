package startup

import android.app.Activity
import android.app.Dialog
import com.minelix.R

/**
 * Shows the launch screen over the activity while React starts.
 */
object StartupScreen {
    fun show(activity: Activity) {
        val dialog = Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen)
        dialog.setContentView(R.layout.launch_screen)
        dialog.setCancelable(false)
        dialog.show()
    }
}
