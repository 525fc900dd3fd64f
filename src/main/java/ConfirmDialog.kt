/*
 * Shows a full-screen confirmation dialog with a header, a description and two buttons. The
 * confirm button closes the dialog and then runs the caller's action, while the close button only
 * closes it. A styled description, when one is given, replaces the plain description text.
 */
import android.app.Activity
import android.app.Dialog
import android.text.SpannableStringBuilder
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.belratro.core.R

class ConfirmDialog(
    activity: Activity,
    headerTxt: String,
    descriptionTxt: String,
    buttonTxt: String,
    onConfirm: () -> Unit,
    descriptionStringBuilder: SpannableStringBuilder? = null
) : Dialog(activity) {
    init {
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window?.setBackgroundDrawableResource(R.drawable.rounded_corner_blob)
        // Window features must be requested before the content view is set, so this call has to
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_confirm)

        val stopBtn = findViewById<Button>(R.id.stop_btn)
        stopBtn.setOnClickListener {
            // The dialog is dismissed before onConfirm runs, so the action never executes with the
            // dialog still showing.
            dismiss()
            onConfirm()
        }
        val closeBtn = findViewById<Button>(R.id.close_btn)
        closeBtn.setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.header_txt).text = headerTxt
        val descriptionTxtElement = findViewById<TextView>(R.id.description_txt)
        // The styled text wins whenever it is supplied, and descriptionTxt is then ignored.
        if(descriptionStringBuilder != null) {
            descriptionTxtElement.text = descriptionStringBuilder
        } else {
            descriptionTxtElement.text = descriptionTxt
        }
        stopBtn.text = buttonTxt
    }
}
