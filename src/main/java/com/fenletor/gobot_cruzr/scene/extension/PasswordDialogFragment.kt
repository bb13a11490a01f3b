/*
 * Shows a modal password prompt and runs a callback when the entered text equals the stored admin
 * password. newInstance stores the cancel and pass callbacks in fields. onCreateDialog builds an
 * AlertDialog whose keyboard actions and positive button all lead to onPositiveButtonClick. That
 * method clears the field and either dismisses and calls the pass callback, or shows a separate
 * incorrect-password alert. Listeners reach the fragment and the dialog through weak references,
 * and the soft keyboard is hidden on pause and on cancel.
 */
package com.fenletor.gobot_cruzr.scene.extension

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.fenletor.gobot_cruzr.R

import java.lang.ref.WeakReference

class PasswordDialogFragment : DialogFragment() {

    // Constant
    companion object {
        private const val ADMIN_PASSWORD = "5889"
        /**
         * The callbacks live only in fields, not in the arguments Bundle, so a copy recreated by
         * the system through the no-argument constructor has none, and onStart dismisses such a
         * copy. onCancel may be null, in which case cancelling only closes the dialog.
         */
        fun newInstance(onCancel: (() -> Unit)?, onPass: () -> Unit): PasswordDialogFragment {
            val newPasswordDialogFragment = PasswordDialogFragment()
            newPasswordDialogFragment.onCancelCompletion = onCancel
            newPasswordDialogFragment.onPassCompletion = onPass
            return newPasswordDialogFragment
        }
    }

    // Field (Private)
    private var onCancelCompletion: (() -> Unit)? = null
    private var onPassCompletion: (() -> Unit)? = null
    private lateinit var passwordField: EditText

    // Override Function
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // With no attached activity, the base implementation's dialog is returned instead.
        activity?.let {
            val weakReference = WeakReference(this)

            val builder = AlertDialog.Builder(it)

            val view = it.layoutInflater.inflate(R.layout.fragment_password_dialog, null)
            passwordField = view.findViewById<EditText>(R.id.editText_passwordDialogFragment_password)
            // The Search and Done IME actions submit the password the same way as the positive
            // button; returning true consumes the action.
            passwordField.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    weakReference.get()?.onPositiveButtonClick()
                    return@setOnEditorActionListener true
                }
                return@setOnEditorActionListener false
            }
            passwordField.setOnKeyListener { _, keyCode, event ->
                event?.let {
                    // Only ACTION_DOWN is handled, so one Enter press triggers one check instead
                    // of two (down and up). Returning true also keeps Enter from reaching the
                    // EditText.
                    if (it.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                        weakReference.get()?.onPositiveButtonClick()
                        return@setOnKeyListener true
                    }
                    return@setOnKeyListener false
                } ?: return@setOnKeyListener false
            }

            // The positive button gets no listener here because AlertDialog dismisses itself after
            // a builder listener runs, and the prompt has to stay open after a wrong password. Its
            // real listener is set in the show listener below.
            builder.setView(view)
                .setNegativeButton(R.string.passwordDialogFragment_negativeButton_title, DialogInterface.OnClickListener { _, _ ->
                    weakReference.get()?.onNegativeButtonClick()
                })
                .setPositiveButton(R.string.passwordDialogFragment_positiveButton_title, null)

            val buttonTextSize = it.resources.getDimension(R.dimen.passwordDialogFragment_button_textSize)

            val alertDialog = builder.create()
            val wAlertDialog = WeakReference(alertDialog)

            // Outside taps do not close the prompt, so the negative button is the way out.
            alertDialog.setCanceledOnTouchOutside(false)
            //  For Custom Positive Button
            alertDialog.setOnShowListener(DialogInterface.OnShowListener { _ ->
                wAlertDialog.get()?.let {
                    // The buttons exist only once the dialog is shown, which is why text sizing
                    // and the positive click listener are applied here rather than on the builder.
                    val negativeButton = it.getButton(AlertDialog.BUTTON_NEGATIVE)
                    negativeButton.textSize = buttonTextSize
                    val positiveButton = it.getButton(AlertDialog.BUTTON_POSITIVE)
                    positiveButton.textSize = buttonTextSize
                    positiveButton.setOnClickListener {
                        weakReference.get()?.onPositiveButtonClick()
                    }
                }
            })

            return alertDialog
        }
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // A fragment without a pass callback, such as one recreated by the system, closes itself
        // at once.
        if (onPassCompletion == null) {
            dismiss()
        }
    }

    override fun onPause() {
        super.onPause()
        // Hides the keyboard whenever the fragment leaves the foreground, so it does not stay open
        // over the next screen.
        hidePasswordFieldKeyboard()
    }
    // Function (Private)
    private fun onNegativeButtonClick() {
        // The builder's negative listener runs and AlertDialog then closes the dialog itself, so
        // only the keyboard and the callback are handled here.
        hidePasswordFieldKeyboard()
        if (onCancelCompletion != null) { onCancelCompletion!!.invoke() }
    }
    private fun onPositiveButtonClick() {
        // The field is cleared before comparing, so every attempt, right or wrong, starts from an
        // empty field.
        val password = passwordField.text.toString()
        passwordField.text.clear()
        when (password == ADMIN_PASSWORD) {
            true -> onPasswordMatchAdminPassword()
            false -> onPasswordIsNotMatch()
        }
    }

    private fun onPasswordMatchAdminPassword() {
        // The prompt is dismissed before the callback is invoked, so the callback runs with the
        // prompt already closing.
        dismiss()
        if (onPassCompletion != null) { onPassCompletion!!.invoke() }
    }
    private fun onPasswordIsNotMatch() {
        // The incorrect-password alert is shown on top while the prompt stays open for another
        // try; its only button just closes the alert.
        activity?.let {
            val builder = AlertDialog.Builder(it)
            builder.setMessage(R.string.passwordDialogFragment_incorrectPassword_message)
                .setPositiveButton(R.string.passwordDialogFragment_positiveButton_title, null)
            val alertDialog = builder.create()
            val wAlertDialog = WeakReference(alertDialog)
            val buttonTextSize = it.resources.getDimension(R.dimen.passwordDialogFragment_button_textSize)
            alertDialog.setOnShowListener(DialogInterface.OnShowListener {
                wAlertDialog.get()?.let {
                    val textMessageView = it.findViewById<TextView>(android.R.id.message)
                    textMessageView!!.textSize = buttonTextSize
                    val positiveButton = it.getButton(AlertDialog.BUTTON_POSITIVE)
                    positiveButton.textSize = buttonTextSize
                }
            })
            alertDialog.show()
        }
    }
    private fun hidePasswordFieldKeyboard() {
        val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is only hidden when an input connection is active, and the password field's
        // window token is used for it.
        if (inputMethodManager.isAcceptingText) {
            inputMethodManager.hideSoftInputFromWindow(passwordField.windowToken, 0)
        }
    }
}
