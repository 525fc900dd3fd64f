/*
 * Checks that ConfirmDialog puts its header, description and button texts into its layout. The
 * close button only dismisses, while the confirm button dismisses and runs the callback once. An
 * optional styled text replaces the plain description.
 */
import android.text.SpannableStringBuilder
import android.widget.TextView
import com.belratro.core.R
import com.belratro.translocation.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ConfirmDialogTest : AppTest() {
    @Test
    fun buttonConfirmsAndCloseOnlyDismisses() {
        // Counts callback calls so the test can tell a dismiss from a confirm.
        var confirmed = 0
        val dialog = ConfirmDialog(launch(), "Stop?", "Stops the move", "Stop", { confirmed++ })
        dialog.show()
        assertEquals("Stop?", dialog.findViewById<TextView>(R.id.header_txt).text.toString())
        assertEquals("Stops the move", dialog.findViewById<TextView>(R.id.description_txt).text.toString())
        assertEquals("Stop", dialog.findViewById<TextView>(R.id.stop_btn).text.toString())
        dialog.findViewById<TextView>(R.id.close_btn).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(0, confirmed)

        // When a spannable is passed last, it is shown instead of the plain description string.
        val styled = ConfirmDialog(launch(), "Stop?", "plain", "Stop", { confirmed++ }, SpannableStringBuilder("styled"))
        styled.show()
        assertEquals("styled", styled.findViewById<TextView>(R.id.description_txt).text.toString())
        styled.findViewById<TextView>(R.id.stop_btn).performClick()
        assertFalse(styled.isShowing)
        assertEquals(1, confirmed)
    }
}
