/*
 * Shows a link's web page full screen inside a dialog with a title and a close button. create
 * stores the link in the arguments and sets the style. onViewCreated reads the link back to set
 * the title and embed a WebViewFragment, and onResume stretches the window to fill the screen.
 */
package com.galvirex.wodconnect

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.google.android.material.textview.MaterialTextView

class WebViewDialog : DialogFragment() {

    companion object {
        private const val LINK = "LINK"

        /**
         * Passing the link through arguments lets it survive the fragment being recreated. Link
         * must be Serializable for putSerializable to accept it.
         */
        fun create(link: Link): WebViewDialog {
            val dialog = WebViewDialog()
            val args = Bundle()
            args.putSerializable(LINK, link)
            dialog.arguments = args
            dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialog)
            return dialog
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_web_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.dialog_close).setOnClickListener {
            dismiss()
        }
        // The link can be read here because create stored it under the same key.
        val link = arguments?.get(LINK) as Link
        val toolbar = view.findViewById<MaterialTextView>(R.id.toolbar_text)
        toolbar.text = link.title
        val fragment = WebViewFragment.create(link.url)
        // The child fragment manager ties the web fragment's lifetime to this dialog.
        childFragmentManager.beginTransaction().replace(R.id.dialog_container, fragment).commit()
    }

    override fun onResume() {
        // Get existing layout params for the window
        val params = dialog!!.window!!.attributes
        // Assign window properties to fill the parent
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.MATCH_PARENT
        // Assigning the attributes back is what applies the new size to the window.
        dialog!!.window!!.attributes = params
        // Call super onResume after sizing
        super.onResume()
    }
}
