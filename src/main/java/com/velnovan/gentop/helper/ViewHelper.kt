package com.velnovan.gentop.helper

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout

/**
 * Each helper comes in a plain form, subject first, and an extension form; the extension forms
 * carry a JvmName so the two do not clash on the JVM.
 */

fun viewVisibility(view: View, visible: Boolean) {
    view.visibility = if (visible) View.VISIBLE else View.GONE
}

@JvmName("viewVisibilityExt")
fun View.viewVisibility(visible: Boolean) = viewVisibility(this, visible)

/**
 * Nothing shows when the view has left its screen's views, as when a reply comes in after the
 * screen closed.
 */
fun snackBar(view: View, message: String) {
    if (inScreen(view)) Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show()
}

private fun inScreen(view: View) = view.rootView.findViewById<View>(android.R.id.content) != null

@JvmName("snackBarExt")
fun View.snackBar(message: String) = snackBar(this, message)

/**
 * The snackbar is shown above anchor, the bottom navigation; as with snackBar, only while the view
 * is in its screen.
 */
fun snackBarWithAnchor(view: View, message: String, anchor: View) {
    if (inScreen(view)) Snackbar.make(view, message, Snackbar.LENGTH_SHORT).setAnchorView(anchor).show()
}

@JvmName("snackBarWithAnchorExt")
fun View.snackBarWithAnchor(message: String, anchor: View) = snackBarWithAnchor(this, message, anchor)

/**
 * The layout's error is cleared as soon as its text changes.
 */
fun clearEditTextErrorListener(layout: TextInputLayout) {
    layout.editText?.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            layout.error = null
        }

        override fun afterTextChanged(s: Editable?) {}
    })
}

@JvmName("clearEditTextErrorListenerExt")
fun TextInputLayout.clearEditTextErrorListener() = clearEditTextErrorListener(this)

/**
 * The fragment is added full screen into android.R.id.content on the back stack, not shown as a
 * floating dialog, so it gets a container and Back removes it.
 */
fun showDialogFragment(fragment: DialogFragment, manager: FragmentManager) {
    manager.beginTransaction()
        .add(android.R.id.content, fragment)
        .addToBackStack(null)
        .commit()
}

@JvmName("showDialogFragmentExt")
fun DialogFragment.showDialogFragment(manager: FragmentManager) = showDialogFragment(this, manager)

/**
 * The positive button runs dataYes; the negative button only closes the dialog.
 */
fun showAlertDialog(
    context: Context,
    pesan: String,
    btnPositiveInfo: String,
    btnNegativeInfo: String,
    dataYes: () -> Unit
) {
    MaterialAlertDialogBuilder(context)
        .setMessage(pesan)
        .setPositiveButton(btnPositiveInfo) { _, _ -> dataYes() }
        .setNegativeButton(btnNegativeInfo) { dialog, _ -> dialog.dismiss() }
        .show()
}

@JvmName("showAlertDialogExt")
fun Context.showAlertDialog(
    pesan: String,
    btnPositiveInfo: String,
    btnNegativeInfo: String,
    dataYes: () -> Unit
) = showAlertDialog(this, pesan, btnPositiveInfo, btnNegativeInfo, dataYes)

/**
 * The items become the field's drop-down choices.
 */
fun setSpinner(items: Array<String>, view: AutoCompleteTextView, context: Context) {
    view.setAdapter(ArrayAdapter(context, android.R.layout.simple_list_item_1, items))
}

@JvmName("setSpinnerExt")
fun Array<String>.setSpinner(view: AutoCompleteTextView, context: Context) = setSpinner(this, view, context)
