/*
 * Renders the phone-number sign-in and sign-up screen and runs its dialogs for password reset,
 * account recovery, the registration SMS code, an existing-account conflict and the new-device
 * check, all through MainViewModel calls and flows. All screen state lives in remembered
 * MutableState holders inside LoginScreen; several are kept both as a holder and as a delegated
 * variable, so the holder can be passed to helper composables while inline code uses the variable.
 * Dialogs are chained by one callback turning its own show flag off and the next one on, with a
 * reset request id and later a reset token carried from step to step. Login success is detected by
 * comparing the view model's status message with a localized string, which then commits autofill
 * and calls onLoginSuccess. The read and write helpers, loginButtonClick, clearStatusClick and
 * SmsOtpTimerSection at the end work on the same kind of state holders.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.telephony.TelephonyManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalAutofillManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.fragment.app.FragmentActivity
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.pellavio.app.R
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.requestPasswordResetEmail
import com.pellavio.app.ui.components.PhoneInputField
import com.pellavio.app.ui.components.buildE164
import com.pellavio.app.ui.utils.BiometricHelper
import com.pellavio.app.ui.utils.PhoneNumberExtractor
import kotlinx.coroutines.delay

@Composable
fun LoginScreen(viewModel: MainViewModel, onLoginSuccess: () -> Unit) {
    // Needed both for the biometric check and for the SIM country lookup; the new-device and
    // biometric buttons also cast it to FragmentActivity.
    val context = LocalContext.current
    // The stored preferences drive the remembered-credentials prefill and decide whether the
    // fingerprint button appears.
    val userPrefs by viewModel.userPrefs.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    // A null status hides the status card; a non-null value is shown, and one exact value means
    // login success.
    val statusMessage by viewModel.statusMessage.collectAsState()
    // Only read in login mode, where a non-empty list adds the saved-accounts row above the phone
    // field.
    val savedAccounts by viewModel.savedAccounts.collectAsState()
    // remember has no key here, so the biometric capability is checked once per composition of the
    // screen and not again while it stays shown.
    val canUseBiometric = remember { BiometricHelper(context).canAuthenticate() }
    // Can be null; every use goes through ?. so autofill commit is simply skipped when no manager
    // exists.
    val autofillManager = LocalAutofillManager.current

    // The preset prefix is only a starting value; the registration effect can replace it from the
    // SIM country, and the remembered-credentials effect can replace it from the stored number.
    val phoneCountryState = remember { mutableStateOf("+49") }
    var phoneCountry by phoneCountryState
    // The holder form is passed to prefillOwnPhoneNumber, while the delegated variable feeds the
    // field, e164 and the submit checks.
    val phoneNumberState = remember { mutableStateOf("") }
    var phoneNumber by phoneNumberState
    val displayNameState = remember { mutableStateOf("") }
    var displayName by displayNameState
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    // Shared by the login field, the registration call and the new-password step, which copies the
    // newly set password in here after a successful reset.
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    // Only the holder is used to flip the flag, by PasswordVisibilityIconButton; this screen just
    // reads the delegated value for the field's transformation.
    val showPasswordState = remember { mutableStateOf(false) }
    val showPassword by showPasswordState
    // Switching this flag swaps every mode-dependent field and text on the screen and restarts the
    // phone prefill effect.
    val isRegisteringState = remember { mutableStateOf(false) }
    var isRegistering by isRegisteringState
    // Sent to login and to the new-device helpers; it is set to true by the prefill when stored
    // credentials are loaded.
    var rememberCredentials by remember { mutableStateOf(false) }
    // Passed to login and to the new-device messenger switch; it has no prefill from preferences.
    var autoLogin by remember { mutableStateOf(false) }

    // Password reset flow
    var showResetDialog by remember { mutableStateOf(false) }
    var resetIdentifier by remember { mutableStateOf("") }
    // The reset dialog has its own country and number, so typing there never changes the login
    // phone field.
    val resetCountryState = remember { mutableStateOf("+49") }
    val resetCountry by resetCountryState
    val resetNumberState = remember { mutableStateOf("") }
    val resetNumber by resetNumberState
    // The reset flow runs reset request, then code entry, then new password; the recovery, e-mail
    // and approval branches also end by opening the new-password dialog.
    val showResetCodeDialogState = remember { mutableStateOf(false) }
    var showResetCodeDialog by showResetCodeDialogState
    val resetCodeState = remember { mutableStateOf("") }
    var resetCode by resetCodeState
    // Set from the reset request's callback and reused, unchanged, by code verification, the
    // recovery question, the recovery check and the e-mail and approval branches.
    val resetRequestIdState = remember { mutableStateOf("") }
    var resetRequestId by resetRequestIdState
    val showNewPasswordDialogState = remember { mutableStateOf(false) }
    var showNewPasswordDialog by showNewPasswordDialogState
    // Filled by whichever branch proves the user, such as code, recovery key, e-mail or device
    // approval, and consumed only by completePasswordReset.
    val resetTokenState = remember { mutableStateOf("") }
    var resetToken by resetTokenState
    // Reset by e-mail (recovery option): the e-mail dialog's state.
    val showEmailResetDialog = remember { mutableStateOf(false) }
    // These holders are all handed to PasswordResetMethodChooser, EmailResetConfirmButton and the
    // e-mail dialog's content, which share them.
    val emailResetError = remember { mutableStateOf<String?>(null) }
    val emailResetLoading = remember { mutableStateOf(false) }
    val emailResetInput = remember { mutableStateOf("") }
    // A non-empty value switches the e-mail dialog into its code-waiting state.
    val emailResetMasked = remember { mutableStateOf("") }
    val emailResetNeedsInput = remember { mutableStateOf(false) }
    val emailResetCode = remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var newPasswordConfirm by remember { mutableStateOf("") }
    var showNewPassword by remember { mutableStateOf(false) }
    var showNewPasswordConfirm by remember { mutableStateOf(false) }
    // One error slot shared by the reset, reset-code and new-password dialogs; the reset dialog
    // clears it before each send and on cancel.
    val resetErrorState = remember { mutableStateOf<String?>(null) }
    var resetError by resetErrorState

    // Account recovery without the reset code
    val showRecoveryOptionsState = remember { mutableStateOf(false) }
    // Toggled by the code dialog's fallback link and by the back buttons of the key and approval
    // dialogs, which return here.
    var showRecoveryOptions by showRecoveryOptionsState
    var showRecoveryKeyDialog by remember { mutableStateOf(false) }
    // True while the question is loading or a recovery check is running; it shows a progress bar
    // and disables confirm.
    var recoveryBusy by remember { mutableStateOf(false) }
    var recoveryKeyInput by remember { mutableStateOf("") }
    // null means no question, so the answer field is hidden and verifyRecovery gets null as the
    // answer.
    var recoveryQuestion by remember { mutableStateOf<String?>(null) }
    var recoveryAnswer by remember { mutableStateOf("") }
    var recoveryError by remember { mutableStateOf<String?>(null) }
    var showRecoveryAnswer by remember { mutableStateOf(false) }
    val showApprovalDialogState = remember { mutableStateOf(false) }
    var showApprovalDialog by showApprovalDialogState
    // Filled by the method chooser; while it is non-null and no result exists, the approval dialog
    // keeps waiting on it.
    val approvalRequestIdState = remember { mutableStateOf<String?>(null) }
    var approvalRequestId by approvalRequestIdState
    val approvalError = remember { mutableStateOf<String?>(null) }
    // null means still waiting; the only value this screen sets is "denied", when the approval
    // wait returns no token.
    var approvalResult by remember { mutableStateOf<String?>(null) }

    // Registration of a number that already has an account
    var showExistingAccountDialog by remember { mutableStateOf(false) }
    // Holds the previous account password typed in the conflict dialog; each close path clears it.
    var existingAccountPassword by remember { mutableStateOf("") }
    var checkingExistingAccount by remember { mutableStateOf(false) }
    var existingAccountError by remember { mutableStateOf<String?>(null) }
    // Reset to 0 whenever the conflict dialog opens; its number is shown only when above zero.
    var existingAccountAttempts by remember { mutableStateOf(0) }

    // Optional license data on registration
    var hasLicense by remember { mutableStateOf(false) }
    // Capped at ten characters on input and must match four digits, dash, two digits, dash, two
    // digits before registration can be submitted.
    var licenseDate by remember { mutableStateOf("") }
    // Trimmed on every change and required to be exactly 36 characters long while the licence box
    // is ticked.
    var licenseKey by remember { mutableStateOf("") }

    // Child account: the birth date and the parent's invite token go with the registration
    val isChildAccount = remember { mutableStateOf(false) }
    // Optional: it is sent only when non-blank, and the submit check does not test its format.
    val childBirthDate = remember { mutableStateOf("") }
    // Required, non-blank, whenever the child-account switch is on; otherwise the register button
    // stays disabled.
    val childInviteToken = remember { mutableStateOf("") }

    // SMS code step of the registration: register() has sent the code to this number
    var registrationOtpPhone by remember { mutableStateOf<String?>(null) }
    // The entered code; cleared each time a new registration send starts and by the OTP cancel
    // button's helper.
    val registrationOtpCode = remember { mutableStateOf("") }
    // Passed to OtpVerificationContent; a changed value lets that content restart its countdown.
    val registrationOtpResendKey = remember { mutableStateOf(0) }
    val registrationOtpError = remember { mutableStateOf<String?>(null) }
    // Turned on together with recording the number, and off by the OTP confirm or cancel helpers,
    // which receive this holder.
    val registrationOtpOpen = remember { mutableStateOf(false) }

    // At least 12 characters and at least one character that is neither letter nor digit
    val passwordValid = password.length >= 12 && password.any { !it.isLetterOrDigit() }
    // Rebuilt on every recomposition from prefix and number, so any edit to either changes it and
    // can hide the OTP panel, which compares it with the number the code went to.
    val e164 = buildE164(phoneCountry, phoneNumber)
    // Resolved in composition so the effect and the status card can compare statusMessage to it
    // exactly; any other text counts as an error message.
    val loginSuccessMessage = stringResource(R.string.vm_login_success)
    val contactListAnimation by viewModel.contactListAnimation.collectAsState()

    // Keyed on Unit, so it runs once each time LoginScreen enters the composition, not on
    // recompositions.
    LaunchedEffect(Unit) { viewModel.onScreenStarted() }

    // Both overlays start at zero and are drawn only while above zero, so they cost nothing unless
    // the effect below runs.
    val darkOverlay = remember { Animatable(0f) }
    val lightOverlay = remember { Animatable(0f) }
    // Keyed on Unit, so the theme value is read only at the first composition. animateTo suspends,
    // so the black fade (0.6 to 0 over 1200 ms) finishes before the white flash (0.8 to 0 over 300
    // ms) starts.
    LaunchedEffect(Unit) {
        if (contactListAnimation == "halloween") {
            darkOverlay.snapTo(0.6f)
            darkOverlay.animateTo(0f, tween(1200))
            lightOverlay.snapTo(0.8f)
            lightOverlay.animateTo(0f, tween(300))
        }
    }

    // Reruns on every new preferences value, but the empty-number check means it fills the form at
    // most until the user has typed or it has already filled the field.
    LaunchedEffect(userPrefs) {
        val prefs = userPrefs
        if (prefs.rememberMe && prefs.fakeNumber.isNotEmpty() && phoneNumber.isEmpty()) {
            // Splits the stored full number back into prefix and local part so the phone field
            // shows them separately.
            val (storedCountry, storedNumber) = PhoneNumberExtractor.parseForDisplay(prefs.fakeNumber)
            phoneCountry = storedCountry
            phoneNumber = storedNumber
            password = prefs.password
            rememberCredentials = true
        }
    }

    // Keyed on the message, so it reacts once to each new status value; an identical message that
    // stays set does not fire it again.
    LaunchedEffect(statusMessage) {
        if (statusMessage == loginSuccessMessage) {
            // Committing tells the autofill service the entered credentials were used, before this
            // screen leaves.
            autofillManager?.commit()
            // Cleared before navigating, so the success text does not stay in the view model's
            // status when onLoginSuccess switches screens.
            viewModel.clearStatusMessage()
            onLoginSuccess()
        }
    }

    // Reruns on each mode switch, including the first composition in login mode.
    LaunchedEffect(isRegistering) {
        // Receives the holders, not values, so the blank check below reads whatever number it has
        // written by the time it returns.
        prefillOwnPhoneNumber(context, isRegisteringState, phoneNumberState, phoneCountryState)
        if (isRegistering && phoneNumber.isBlank()) {
            // Tries the SIM's country only in registration mode with no number yet; a missing
            // TelephonyManager or SIM gives an empty ISO code and skips the lookup.
            val iso = context.getSystemService(TelephonyManager::class.java)?.simCountryIso.orEmpty()
            if (iso.isNotEmpty()) {
                // libphonenumber returns 0 for a region it does not know, which leaves the prefix
                // as it was; for example "fr" is upper-cased to "FR", yields 33, and sets "+33".
                val code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(iso.uppercase())
                if (code != 0) phoneCountry = "+$code"
            }
        }
    }

    // An empty onDismissRequest plus dismissOnClickOutside false means only the two buttons close
    // this dialog.
    if (showResetDialog) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = {
                    resetError = null
                    viewModel.requestPasswordReset(buildE164(resetCountry, resetNumber), { requestId ->
                        resetRequestId = requestId
                        // Both flags change in the same callback, so the code dialog replaces this
                        // one without a frame where neither shows.
                        showResetDialog = false
                        showResetCodeDialog = true
                    }, { resetError = it })
                }, enabled = resetNumber.isNotBlank()) { Text(stringResource(R.string.login_reset_send)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    showResetDialog = false
                    resetError = null
                }) { Text(stringResource(R.string.login_cancel)) }
            },
            title = { Text(stringResource(R.string.login_reset_title)) },
            text = { LoginScreenContent(resetCountryState, resetNumberState, resetErrorState) },
            properties = DialogProperties(dismissOnClickOutside = false)
        )
    }

    // VerifyResetCodeButton gets the request id, code, token and error holders plus both show
    // flags, so it can hand the verified token on and switch to the new-password dialog itself.
    if (showResetCodeDialog) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                VerifyResetCodeButton(viewModel, resetRequestIdState, resetCodeState, resetTokenState, resetErrorState, showResetCodeDialogState, showNewPasswordDialogState)
            },
            dismissButton = {
                TextButton(onClick = { showResetCodeDialog = false }) { Text(stringResource(R.string.login_cancel)) }
            },
            title = { Text(stringResource(R.string.login_reset_code_title)) },
            // Its link falls back to recovery without the code. The same reset request id stays
            // in use.
            text = { AltVerificationDialogContent(resetErrorState, resetCodeState, showResetCodeDialogState, showRecoveryOptionsState) },
            properties = DialogProperties(dismissOnClickOutside = false)
        )
    }

    // Unlike the other reset dialogs, this one closes on back press or outside tap and then shows
    // nothing; its back button instead returns to the code dialog.
    if (showRecoveryOptions) {
        AlertDialog(
            onDismissRequest = { showRecoveryOptions = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = {
                    showRecoveryOptions = false
                    showResetCodeDialog = true
                }) { Text(stringResource(R.string.login_back)) }
            },
            title = { Text(stringResource(R.string.login_recovery_title)) },
            text = {
                Column {
                    // The question is requested and the key dialog opened in the same click
                    // without waiting, so the key dialog first shows only the key field and a
                    // progress bar, and the question field appears once the callback sets the
                    // question.
                    TextButton(onClick = {
                        recoveryKeyInput = ""
                        recoveryAnswer = ""
                        recoveryError = null
                        recoveryQuestion = null
                        showRecoveryAnswer = false
                        recoveryBusy = true
                        viewModel.loadRecoveryQuestion(resetRequestId) { question ->
                            recoveryQuestion = question
                            // Clearing busy here re-enables confirm, so a recovery check cannot be
                            // sent while the question is still loading.
                            recoveryBusy = false
                        }
                        showRecoveryOptions = false
                        showRecoveryKeyDialog = true
                    }) { Text(stringResource(R.string.login_recovery_use_key)) }
                    // E-mail or another device; both use the number the reset was requested for.
                    PasswordResetMethodChooser(
                        viewModel, showRecoveryOptionsState, emailResetInput, emailResetError, emailResetMasked,
                        emailResetNeedsInput, emailResetCode, showEmailResetDialog, emailResetLoading, resetRequestIdState,
                        approvalError, approvalRequestIdState, showApprovalDialogState,
                    )()
                }
            }
        )
    }

    // EmailResetConfirmButton and LoginScreenColumnContent receive the same holders, so requesting
    // the address, sending the code and showing errors all go through this shared state.
    if (showEmailResetDialog.value) {
        // The code is awaited once the server named the (masked) address it went to.
        val awaitingCode = emailResetMasked.value.isNotEmpty()
        // Cancel goes through ForgotCodeTextButton with the e-mail flag and the reset-code flag,
        // so this dialog is left only by that helper or by the confirm helper.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                EmailResetConfirmButton(
                    awaitingCode, viewModel, resetRequestIdState, emailResetCode, resetTokenState, showEmailResetDialog,
                    showNewPasswordDialogState, emailResetError, emailResetLoading, emailResetInput, emailResetMasked,
                    emailResetNeedsInput,
                )()
            },
            dismissButton = { ForgotCodeTextButton(showEmailResetDialog, showResetCodeDialogState)() },
            title = { Text("Passwort per E-Mail zurücksetzen") },
            text = {
                LoginScreenColumnContent(
                    awaitingCode, emailResetLoading, emailResetMasked, emailResetCode, emailResetError,
                    emailResetNeedsInput, emailResetInput,
                )
            },
            properties = DialogProperties(dismissOnClickOutside = false)
        )
    }

    // hasQuestion is taken at composition, so an answer is sent only when a question was shown; a
    // question that arrives later recomposes and flips it.
    if (showRecoveryKeyDialog) {
        val hasQuestion = recoveryQuestion != null
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = {
                    recoveryBusy = true
                    recoveryError = null
                    viewModel.verifyRecovery(resetRequestId, recoveryKeyInput.trim(), if (hasQuestion) recoveryAnswer.trim() else null, { token ->
                        recoveryBusy = false
                        // The answer is masked again so a later visit to this dialog does not
                        // start with it visible.
                        showRecoveryAnswer = false
                        resetToken = token
                        showRecoveryKeyDialog = false
                        // The token from the recovery check is what completePasswordReset needs;
                        // the request id is not used after this point.
                        showNewPasswordDialog = true
                    }, {
                        // On failure the entered key and answer stay in place, so the user can
                        // correct them and confirm again.
                        recoveryBusy = false
                        recoveryError = it
                    })
                }, enabled = !recoveryBusy && recoveryKeyInput.isNotBlank()) { Text(stringResource(R.string.login_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    showRecoveryKeyDialog = false
                    showRecoveryOptions = true
                }) { Text(stringResource(R.string.login_back)) }
            },
            title = { Text(stringResource(R.string.login_recovery_key_title)) },
            text = {
                Column {
                    // The key is trimmed only when sent, so spaces pasted around it do not reach
                    // verifyRecovery.
                    OutlinedTextField(value = recoveryKeyInput, onValueChange = { recoveryKeyInput = it }, label = { Text(stringResource(R.string.login_recovery_key_label)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    // The answer field exists only for accounts whose recovery has a question,
                    // matching the null answer sent otherwise.
                    if (hasQuestion) {
                        Spacer(Modifier.height(8.dp))
                        Text(recoveryQuestion.orEmpty())
                        OutlinedTextField(
                            value = recoveryAnswer,
                            onValueChange = { recoveryAnswer = it },
                            singleLine = true,
                            visualTransformation = if (showRecoveryAnswer) VisualTransformation.None else PasswordVisualTransformation(),
                            trailingIcon = {
                                IconButton(onClick = { showRecoveryAnswer = !showRecoveryAnswer }) {
                                    Icon(if (showRecoveryAnswer) Icons.Default.VisibilityOff else Icons.Default.Visibility, contentDescription = null)
                                }
                            },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    // The same bar shows during question loading and during the check, since both
                    // set recoveryBusy.
                    if (recoveryBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
                    recoveryError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            properties = DialogProperties(dismissOnClickOutside = false)
        )
    }

    // Shown after the method chooser has created an approval request; back press and outside taps
    // are disabled, so only its back button leaves.
    if (showApprovalDialog) {
        val requestId = approvalRequestId
        // The wait runs only while a request id exists and no result is known; once "denied" is
        // set, the effect leaves the composition and no new wait starts for the same id.
        if (requestId != null && approvalResult == null) {
            // Waits until another device of the account answers the request
            LaunchedEffect(requestId) {
                val token = viewModel.awaitDeviceApproval(requestId)
                // A non-null token means the other device approved, so the new-password dialog
                // opens directly with it.
                if (token != null) {
                    resetToken = token
                    showApprovalDialog = false
                    showNewPasswordDialog = true
                } else {
                    approvalResult = "denied"
                }
            }
        }
        // The back button clears both result and id before returning to the options, so a new
        // approval request starts from the waiting state.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = {
                    showApprovalDialog = false
                    approvalResult = null
                    approvalRequestId = null
                    showRecoveryOptions = true
                }) { Text(stringResource(R.string.login_back)) }
            },
            icon = { Icon(if (approvalResult == null) Icons.Default.Info else Icons.Default.Warning, contentDescription = null) },
            title = { Text(stringResource(if (approvalResult == null) R.string.login_approval_waiting_title else R.string.login_approval_denied_title)) },
            text = {
                if (approvalResult == null) {
                    // The waiting view shows any error the method chooser wrote, above an
                    // indeterminate progress bar.
                    Column {
                        Text(stringResource(R.string.login_approval_waiting_text))
                        approvalError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        Spacer(Modifier.height(8.dp))
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                } else {
                    // After a denial the text switches to the denial message; only the back button
                    // then remains.
                    Text(stringResource(R.string.login_approval_denied_text))
                }
            },
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
        )
    }

    // Same rule as the registration password: at least 12 characters and one character that is
    // neither letter nor digit.
    if (showNewPasswordDialog) {
        val newPasswordValid = newPassword.length >= 12 && newPassword.any { !it.isLetterOrDigit() }
        // Empty confirmation counts as a mismatch as soon as the new password is non-empty, and
        // two empty fields count as a match, though confirm stays disabled then because of the
        // length rule.
        val passwordsMatch = newPassword == newPasswordConfirm
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = {
                    resetError = null
                    viewModel.completePasswordReset(resetToken, newPassword, {
                        // The new password is copied into the login field, so the user can sign in
                        // straight away with the same phone number.
                        password = newPassword
                        // Committed here so autofill can store the new password for the login
                        // form.
                        autofillManager?.commit()
                        newPassword = ""
                        newPasswordConfirm = ""
                        // Cancel, unlike this success path, only hides the dialog; typed values
                        // stay and reappear when it opens again.
                        showNewPasswordDialog = false
                    }, { resetError = it })
                }, enabled = newPasswordValid && passwordsMatch) { Text(stringResource(R.string.login_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { showNewPasswordDialog = false }) { Text(stringResource(R.string.login_cancel)) }
            },
            title = { Text(stringResource(R.string.login_new_password_title)) },
            text = {
                Column {
                    // Both fields use the password keyboard type and have separate visibility
                    // toggles.
                    OutlinedTextField(
                        value = newPassword,
                        onValueChange = { newPassword = it },
                        label = { Text(stringResource(R.string.login_new_password_label)) },
                        singleLine = true,
                        visualTransformation = if (showNewPassword) VisualTransformation.None else PasswordVisualTransformation(),
                        trailingIcon = {
                            IconButton(onClick = { showNewPassword = !showNewPassword }) {
                                Icon(if (showNewPassword) Icons.Default.VisibilityOff else Icons.Default.Visibility, contentDescription = null)
                            }
                        },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = newPasswordConfirm,
                        onValueChange = { newPasswordConfirm = it },
                        label = { Text(stringResource(R.string.login_confirm_password)) },
                        singleLine = true,
                        isError = !passwordsMatch,
                        visualTransformation = if (showNewPasswordConfirm) VisualTransformation.None else PasswordVisualTransformation(),
                        trailingIcon = {
                            IconButton(onClick = { showNewPasswordConfirm = !showNewPasswordConfirm }) {
                                Icon(if (showNewPasswordConfirm) Icons.Default.VisibilityOff else Icons.Default.Visibility, contentDescription = null)
                            }
                        },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The mismatch text appears below the confirm field, which is also marked as
                    // an error, while the two differ.
                    if (!passwordsMatch) Text(stringResource(R.string.login_passwords_mismatch), color = MaterialTheme.colorScheme.error)
                    // Shows an error from completePasswordReset, or one left in the shared slot by
                    // earlier reset steps.
                    resetError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            properties = DialogProperties(dismissOnClickOutside = false)
        )
    }

    // The gradient backs the whole screen; the overlays are drawn later in this Box, so they cover
    // the form.
    Box(
        Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(MaterialTheme.colorScheme.primaryContainer, MaterialTheme.colorScheme.surface))
        )
    ) {
        // Scrolling and the system-bar and keyboard padding keep the lower fields reachable while
        // the keyboard is open.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(32.dp).navigationBarsPadding().imePadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Read on every recomposition, unlike the overlay effect, so the decoration follows
            // changes to the theme value.
            if (contactListAnimation == "halloween") {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
                    PumpkinHeadsDecoration(size = 40.dp)
                    SkeletonDecoration(size = 46.dp)
                }
                Spacer(Modifier.height(4.dp))
            }

            // The icon in the header tile follows the mode: add-person for registration, lock for
            // login.
            Surface(modifier = Modifier.size(100.dp), shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.primary, tonalElevation = 8.dp) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        if (isRegistering) Icons.Default.PersonAdd else Icons.Default.Lock,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onPrimary,
                        modifier = Modifier.size(48.dp)
                    )
                }
            }
            Spacer(Modifier.height(24.dp))

            Text(stringResource(if (isRegistering) R.string.login_create_account else R.string.login_welcome_back), fontWeight = FontWeight.ExtraBold, fontSize = 28.sp, color = MaterialTheme.colorScheme.onSurface)
            Text(stringResource(if (isRegistering) R.string.login_privacy_subtitle else R.string.login_login_subtitle), fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
            Spacer(Modifier.height(32.dp))

            // Saved accounts appear only in login mode and only when the list is non-empty.
            if (!isRegistering && savedAccounts.isNotEmpty()) {
                Text("Gespeicherte Accounts", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f), modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                LazyRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // LoginAccountItem returns a function of item scope and index, called once per
                    // row item.
                    val accountItem = LoginAccountItem(savedAccounts, viewModel)
                    // profileKey is the item key, so each saved account needs a distinct one;
                    // LazyRow rejects duplicate keys.
                    items(savedAccounts.size, key = { savedAccounts[it].profileKey }) { accountItem(this, it) }
                }
                Spacer(Modifier.height(20.dp))
            }

            // The same phone field serves both modes; only its label changes.
            PhoneInputField(
                countryCode = phoneCountry,
                number = phoneNumber,
                onCountryChange = { phoneCountry = it },
                onNumberChange = { phoneNumber = it },
                modifier = Modifier.fillMaxWidth(),
                label = stringResource(if (isRegistering) R.string.login_phone_label_register else R.string.login_phone_label_login)
            )

            // Registration shows either a card built from the full e164 number or a hint while the
            // number is blank.
            if (isRegistering) {
                if (phoneNumber.isNotBlank()) {
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                    ) {
                        // LoginPhoneCardContent returns a function that is called with the card's
                        // column scope.
                        LoginPhoneCardContent(e164)(this)
                    }
                } else {
                    Text(stringResource(R.string.login_phone_info), modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }

            // Name and e-mail are only asked for when registering; the name must be non-blank for
            // submit, the e-mail is marked optional.
            if (isRegistering) {
                Spacer(Modifier.height(16.dp))
                OutlinedTextField(
                    value = displayName,
                    onValueChange = { displayName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.login_name_label)) },
                    placeholder = { Text(stringResource(R.string.login_name_placeholder)) },
                    leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp)
                )
                Spacer(Modifier.height(16.dp))
                // The e-mail content type lets autofill offer stored addresses.
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    modifier = Modifier.fillMaxWidth().semantics { contentType = ContentType.EmailAddress },
                    label = { Text(stringResource(R.string.login_email_label)) },
                    placeholder = { Text(stringResource(R.string.login_email_placeholder)) },
                    leadingIcon = { Icon(Icons.Default.Email, contentDescription = null) },
                    supportingText = { Text(stringResource(R.string.login_email_optional)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp)
                )
            }

            Spacer(Modifier.height(16.dp))

            // The rule text appears only in registration, where the password is checked against
            // passwordValid.
            if (isRegistering) {
                Text(stringResource(R.string.login_password_requirements), modifier = Modifier.padding(bottom = 6.dp), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            // In login mode the field only needs to be non-blank; the length and character rules
            // apply only while registering.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth().semantics {
                    // NewPassword in registration lets autofill treat the value as a new
                    // credential; Password in login lets it fill a stored one.
                    contentType = if (isRegistering) ContentType.NewPassword else ContentType.Password
                },
                label = { Text(stringResource(R.string.login_password_label)) },
                leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
                trailingIcon = { PasswordVisibilityIconButton(showPasswordState) },
                supportingText = if (isRegistering && password.isNotEmpty()) {
                    { Text("${password.length} / 12") }
                } else null,
                isError = isRegistering && password.isNotEmpty() && !passwordValid,
                visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                shape = RoundedCornerShape(16.dp)
            )

            // The licence block is registration-only; ticking it adds date and key fields and
            // their checks in canSubmit.
            if (isRegistering) {
                Spacer(Modifier.height(8.dp))
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = if (hasLicense) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant)
                ) {
                    // The whole row is clickable, so a tap on the text toggles the box just like
                    // the checkbox itself.
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { hasLicense = !hasLicense }.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(checked = hasLicense, onCheckedChange = { hasLicense = it })
                        Text(stringResource(R.string.login_have_license), fontSize = 14.sp)
                    }
                }
                if (hasLicense) {
                    Spacer(Modifier.height(12.dp))
                    // A change that would make the text longer than ten characters is dropped
                    // whole, so pasting eleven characters leaves the field unchanged.
                    OutlinedTextField(
                        value = licenseDate,
                        onValueChange = { if (it.length <= 10) licenseDate = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.login_license_date_label)) },
                        placeholder = { Text("YYYY-MM-DD") },
                        leadingIcon = { Icon(Icons.Default.DateRange, contentDescription = null) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        shape = RoundedCornerShape(16.dp)
                    )
                    Spacer(Modifier.height(10.dp))
                    // Trimming on each change keeps spaces out, so only the characters themselves
                    // count toward the 36 the submit check needs.
                    OutlinedTextField(
                        value = licenseKey,
                        onValueChange = { licenseKey = it.trim() },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.login_license_key_label)) },
                        placeholder = { Text(stringResource(R.string.login_license_key_placeholder)) },
                        leadingIcon = { Icon(Icons.Default.Info, contentDescription = null) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                        singleLine = true,
                        shape = RoundedCornerShape(16.dp)
                    )
                }
            }

            // ChildAccountSection gets the holder and so controls the child switch; the two fields
            // below depend on it.
            if (isRegistering) {
                Spacer(Modifier.height(8.dp))
                Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) { ChildAccountSection(isChildAccount) }
                if (isChildAccount.value) {
                    // Same ten-character cap as the licence date, but here no pattern check
                    // follows.
                    OutlinedTextField(value = childBirthDate.value, onValueChange = { if (it.length <= 10) childBirthDate.value = it }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), label = { Text(stringResource(R.string.age_verify_birthdate_label)) }, placeholder = { Text("YYYY-MM-DD") }, singleLine = true, shape = RoundedCornerShape(16.dp))
                    OutlinedTextField(value = childInviteToken.value, onValueChange = { childInviteToken.value = it.trim() }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), label = { Text(stringResource(R.string.family_invite_token_label)) }, singleLine = true, shape = RoundedCornerShape(16.dp))
                }
            }

            // Shown once the code was sent, and only while the number is unchanged; the confirm
            // button closes it and registers with the code.
            if (isRegistering && registrationOtpPhone == e164 && registrationOtpOpen.value) {
                Spacer(Modifier.height(16.dp))
                // Gets the number, code, resend-key and error holders; the error it leaves is
                // shown right below.
                OtpVerificationContent(e164, viewModel, registrationOtpCode, registrationOtpResendKey, registrationOtpError)
                registrationOtpError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // The confirm helper receives the name, password, e-mail, code and child-account
                // holders and closes the panel, as the comment above notes.
                OtpConfirmButtonContent(viewModel, e164, registrationOtpOpen, displayNameState, passwordState, registrationOtpCode, emailState, isChildAccount, childBirthDate, childInviteToken)()
                // The cancel helper gets the open flag and code holder, which it can close and
                // clear.
                OtpCancelButtonContent(registrationOtpOpen, registrationOtpCode)()
            }

            // Both options are login-only; label and checkbox each toggle the same flag.
            if (!isRegistering) {
                Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = rememberCredentials, onCheckedChange = { rememberCredentials = it })
                        Text(
                            text = stringResource(R.string.login_remember_credentials),
                            modifier = Modifier.clickable { rememberCredentials = !rememberCredentials },
                            fontSize = 14.sp
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = autoLogin, onCheckedChange = { autoLogin = it })
                        Column(Modifier.clickable { autoLogin = !autoLogin }) {
                            Text(stringResource(R.string.login_auto_login), fontSize = 14.sp)
                            Text(stringResource(R.string.login_auto_login_subtitle), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
                        }
                    }
                }
            }

            Spacer(Modifier.height(24.dp))

            // While loading, the spinner replaces the whole button block, so the mode switch and
            // forgot-password link are hidden too.
            if (isLoading) {
                CircularProgressIndicator(Modifier.size(48.dp))
            } else {
                // Login mode needs only a non-blank number and password and no running account
                // check. Registration also needs passwordValid, a name, a licence date of pattern
                // shape plus a 36-character key when licensed, and an invite token for a child
                // account; for example, a licence date with a one-digit month fails the pattern
                // and keeps the button off.
                val canSubmit = !checkingExistingAccount && phoneNumber.isNotBlank() && password.isNotBlank() &&
                    (!isRegistering || (passwordValid && displayName.isNotBlank() &&
                        (!hasLicense || (Regex("\\d{4}-\\d{2}-\\d{2}").matches(licenseDate) && licenseKey.length == 36)) &&
                        (!isChildAccount.value || childInviteToken.value.isNotBlank())))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Button(
                        onClick = {
                            if (isRegistering) {
                                // Registration re-checks passwordValid even though canSubmit
                                // already needs it, so an invalid password never starts the
                                // account check.
                                if (passwordValid) {
                                    // Set before the call; it disables the button and shows the
                                    // spinner inside it until the callback resets it.
                                    checkingExistingAccount = true
                                    existingAccountError = null
                                    // The check decides the path: error, conflict dialog, or a
                                    // direct registration with SMS code.
                                    viewModel.checkAccountExists(e164) { exists, error ->
                                        checkingExistingAccount = false
                                        // Cases are taken in order, so an error wins even if
                                        // exists is also true.
                                        when {
                                            error != null -> existingAccountError = error
                                            // An existing account opens the conflict dialog with
                                            // an empty password and the counter back at zero.
                                            exists -> {
                                                existingAccountPassword = ""
                                                existingAccountAttempts = 0
                                                showExistingAccountDialog = true
                                            }
                                            else -> { registrationOtpPhone = e164; registrationOtpOpen.value = true; registrationOtpCode.value = ""; viewModel.register(
                                                e164,
                                                displayName.trim(),
                                                password,
                                                if (hasLicense) licenseDate else null,
                                                if (hasLicense) licenseKey else null,
                                                email, isChildAccount.value,
                                                childBirthDate.value.takeIf { isChildAccount.value && it.isNotBlank() },
                                                childInviteToken.value.takeIf { isChildAccount.value && it.isNotBlank() }
                                            ) }
                                        }
                                    }
                                }
                            } else {
                                // Login uses the full e164 number and the raw password together
                                // with both checkbox flags.
                                viewModel.login(e164, password, rememberCredentials, autoLogin)
                            }
                        },
                        modifier = Modifier.weight(1f).height(56.dp),
                        enabled = canSubmit,
                        shape = RoundedCornerShape(16.dp),
                        elevation = ButtonDefaults.buttonElevation(defaultElevation = 4.dp)
                    ) {
                        // The in-button spinner shows only during the account check; the view
                        // model's loading state hides the button instead.
                        if (checkingExistingAccount) {
                            CircularProgressIndicator(Modifier.size(24.dp), color = MaterialTheme.colorScheme.onPrimary)
                        } else {
                            Text(stringResource(if (isRegistering) R.string.login_register_button else R.string.login_login_button), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    // The fingerprint button needs login mode, a usable biometric sensor and a
                    // stored number in preferences.
                    if (!isRegistering && canUseBiometric && userPrefs.fakeNumber.isNotEmpty()) {
                        FilledIconButton(
                            onClick = { (context as? FragmentActivity)?.let { viewModel.performBiometricLogin(it) } },
                            modifier = Modifier.size(56.dp),
                            shape = RoundedCornerShape(16.dp),
                            colors = IconButtonDefaults.filledIconButtonColors(containerColor = MaterialTheme.colorScheme.secondary)
                        ) {
                            // The click passes the activity only when the context is a
                            // FragmentActivity; otherwise the tap does nothing.
                            Icon(Icons.Default.Fingerprint, contentDescription = null)
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))

                // Flipping the mode also reruns the phone prefill effect, and clearing the status
                // removes a message from the other mode.
                TextButton(onClick = {
                    isRegistering = !isRegistering
                    viewModel.clearStatusMessage()
                }) {
                    Text(text = stringResource(if (isRegistering) R.string.login_switch_to_login else R.string.login_switch_to_register), fontSize = 13.sp, color = MaterialTheme.colorScheme.primary)
                }
                // Password reset is offered only in login mode.
                if (!isRegistering) {
                    TextButton(onClick = { showResetDialog = true }) {
                        Text(stringResource(R.string.login_forgot_password), fontSize = 13.sp)
                    }
                }
            }

            // The account-check error shows here as a card and also inside the conflict dialog; a
            // new check clears it.
            existingAccountError?.let { error ->
                Card(
                    modifier = Modifier.padding(top = 12.dp).fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
                ) {
                    Text(error, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onErrorContainer)
                }
            }

            // The card animates in and out as the status goes between null and text.
            AnimatedVisibility(
                visible = statusMessage != null,
                enter = fadeIn() + expandVertically(),
                exit = fadeOut() + shrinkVertically()
            ) {
                // orEmpty keeps the text defined during the exit animation, while statusMessage is
                // already null.
                val message = statusMessage.orEmpty()
                Card(
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = if (message == loginSuccessMessage) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.errorContainer
                    )
                ) {
                    // The success text uses the primary container colour; any other message uses
                    // the error container.
                    Text(message, modifier = Modifier.padding(12.dp), fontSize = 14.sp)
                }
            }
        }

        // Drawn after the form, so while above zero they cover the whole screen and fade out as
        // the animation runs.
        if (darkOverlay.value > 0f) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = darkOverlay.value)))
        }
        if (lightOverlay.value > 0f) {
            Box(Modifier.fillMaxSize().background(Color.White.copy(alpha = lightOverlay.value)))
        }
    }

    // Collected after the form so its dialogs are emitted last and draw above the screen.
    val newDeviceState by viewModel.newDeviceState.collectAsState()
    // Helpers read this wrapper, so long-running code sees the newest state and not the value
    // captured when it started.
    val currentNewDeviceState = rememberUpdatedState(newDeviceState)
    // Each new state (a resent code gives one) restarts the code's countdown.
    val newDeviceResendKey = remember { mutableStateOf(0) }
    // Keyed on the state object itself, so every new object the view model publishes reruns the
    // trigger in this effect's scope.
    LaunchedEffect(newDeviceState) { NewDeviceResendTrigger(currentNewDeviceState, newDeviceResendKey)(this) }
    val newDeviceCodeState = remember { mutableStateOf("") }
    // The holder is passed to NewDeviceContent; the cancel and messenger buttons clear it through
    // the delegated variable.
    var newDeviceCode by newDeviceCodeState
    var newDeviceSeconds by remember { mutableStateOf(0) }

    // Counts the seconds since the new-device check was started
    LaunchedEffect(newDeviceState != null) {
        newDeviceSeconds = 0
        // Reading the delegated value asks the collected State each time, so the loop stops after
        // the state turns null.
        while (newDeviceState != null) {
            delay(1000)
            // Example: 65 one-second steps after the check started, the dialog shows "65s".
            newDeviceSeconds++
        }
    }

    // The messenger stage takes priority. Any other non-null state (also a messenger login once the
    // SMS fallback has switched its stage to "sms") shows the code-entry dialog.
    if (newDeviceState?.stage == "messenger") {
        // Only collected while the messenger stage is shown, for the dialog's error text and
        // button states.
        val fallbackError by viewModel.newDeviceFallbackError.collectAsState()
        val fallbackLoading by viewModel.newDeviceFallbackLoading.collectAsState()
        // Keyed on the whole state object, so the fallback starts again whenever the view model
        // publishes a new state, not just once.
        // Meanwhile the other device's approval is polled, so it can still complete the login.
        // Once the user asked for approval in the app, the SMS waits for the button.
        LaunchedEffect(newDeviceState) {
            // The SMS fallback is started automatically unless the user already asked for approval
            // in the app; the poller then runs in the same coroutine after that call returns.
            if (newDeviceState?.approvalRequested != true) viewModel.startNewDeviceFallback()
            // Cancelled with the effect, so polling stops when the state changes or the messenger
            // dialog leaves the composition.
            NewDeviceMessengerPoller(viewModel)(this)
        }
        // Back press and outside taps are blocked; the fallback and cancel buttons are the only
        // ways out.
        AlertDialog(
            onDismissRequest = {},
            // Asks for the SMS code again, e.g. after the fallback failed.
            confirmButton = {
                TextButton(onClick = { viewModel.startNewDeviceFallback() }, enabled = !fallbackLoading) {
                    // The content function gets the loading flag through rememberUpdatedState and
                    // is called with the button's row scope.
                    LoginFallbackButtonContent(rememberUpdatedState(fallbackLoading))(this)
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.cancelNewDeviceLogin() }, enabled = !fallbackLoading) {
                    // Cancel is disabled while a fallback is loading, like the confirm button.
                    Text(stringResource(R.string.login_cancel))
                }
            },
            icon = { Icon(Icons.Default.Phone, contentDescription = null) },
            title = { Text(stringResource(R.string.login_new_device_title)) },
            text = {
                Column {
                    // Any fallback error appears under the instructions.
                    Text(stringResource(R.string.login_new_device_messenger_text))
                    fallbackError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
        )
    } else if (newDeviceState != null) {
        // Any non-null state outside the messenger stage shows code entry; back and outside taps
        // cannot close it.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = { viewModel.confirmNewDevice(newDeviceCode.trim()) }, enabled = newDeviceCode.isNotBlank()) {
                    // The code is trimmed before sending, and confirm stays off while it is blank.
                    Text(stringResource(R.string.login_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    newDeviceCode = ""
                    viewModel.cancelNewDeviceLogin()
                }) { Text(stringResource(R.string.login_cancel)) }
            },
            icon = { Icon(Icons.Default.Lock, contentDescription = null) },
            title = { Text(stringResource(R.string.login_new_device_title)) },
            text = {
                Column {
                    // Gets the latest remember and auto-login choices through
                    // rememberUpdatedState, plus the code and resend-key holders.
                    NewDeviceContent(viewModel, newDeviceCodeState, currentNewDeviceState, newDeviceResendKey, rememberUpdatedState(rememberCredentials), rememberUpdatedState(autoLogin))()
                    // Shows the seconds counted since the check started.
                    Text("${newDeviceSeconds}s", style = MaterialTheme.typography.labelSmall)
                    // Clears the typed code before switching, so the code dialog starts empty if
                    // it returns later.
                    TextButton(onClick = {
                        newDeviceCode = ""
                        viewModel.switchNewDeviceToMessenger(rememberCredentials, autoLogin)
                    }) { Text(stringResource(R.string.login_new_device_use_messenger)) }
                }
            },
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
        )
    }

    // Unlike the reset dialogs, this one may be dismissed by back press or an outside tap, which
    // clears the typed password.
    if (showExistingAccountDialog) {
        // Confirm sends the old account password with the new registration data and closes at
        // once, without waiting for the result; results reach the screen through the view model's
        // own state.
        AlertDialog(
            onDismissRequest = {
                showExistingAccountDialog = false
                existingAccountPassword = ""
            },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.reRegisterExistingAccount(
                        e164,
                        existingAccountPassword,
                        displayName.trim(),
                        password,
                        email.trim(),
                        if (hasLicense) licenseDate else null,
                        if (hasLicense) licenseKey else null
                    )
                    showExistingAccountDialog = false
                    existingAccountPassword = ""
                }, enabled = existingAccountPassword.isNotBlank()) { Text(stringResource(R.string.login_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    showExistingAccountDialog = false
                    existingAccountPassword = ""
                }) { Text(stringResource(R.string.login_cancel)) }
            },
            icon = { Icon(Icons.Default.Warning, contentDescription = null) },
            title = { Text(stringResource(R.string.login_existing_account_title)) },
            text = {
                Column {
                    // The conflict text includes the full e164 number that was checked.
                    Text(stringResource(R.string.login_existing_account_text, e164))
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(value = existingAccountPassword, onValueChange = { existingAccountPassword = it }, label = { Text(stringResource(R.string.login_password_label)) }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), modifier = Modifier.fillMaxWidth())
                    // The attempt count appears only once it is above zero.
                    if (existingAccountAttempts > 0) {
                        Text("$existingAccountAttempts", style = MaterialTheme.typography.labelSmall)
                    }
                    // Shows the same account-check error as the card on the main screen.
                    existingAccountError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        )
    }
}

/**
 * Every helper from here on only returns or sets the value of the MutableState it is given;
 * loginButtonClick and clearStatusClick reach their state holders through them instead of using
 * value directly.
 */
private fun readText6(state: MutableState<String>): String = state.value

fun readText9(state: MutableState<String>): String = state.value

fun readText12(state: MutableState<String>): String = state.value

fun readText15(state: MutableState<String>): String = state.value

fun readText18(state: MutableState<String>): String = state.value

fun readFlag21(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag22(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

fun readFlag24(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag25(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

fun readFlag27(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag28(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

fun readFlag30(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag31(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

private fun readFlag33(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag34(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

private fun readText36(state: MutableState<String>): String = state.value

fun readText39(state: MutableState<String>): String = state.value

fun readText42(state: MutableState<String>): String = state.value

private fun readFlag45(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag46(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

fun readText48(state: MutableState<String>): String = state.value

fun readText51(state: MutableState<String>): String = state.value

private fun readFlag54(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag55(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

fun readText57(state: MutableState<String>): String = state.value

fun readText60(state: MutableState<String>): String = state.value

fun readText63(state: MutableState<String>): String = state.value

fun readFlag66(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag67(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

fun readFlag69(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag70(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

fun readText72(state: MutableState<String>): String = state.value

private fun readFlag75(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag76(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

private fun readFlag78(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag79(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

fun readFlag81(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag82(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

fun readText84(state: MutableState<String>): String = state.value

fun readText87(state: MutableState<String>): String = state.value

fun readText90(state: MutableState<String>): String = state.value

fun readText93(state: MutableState<String>): String = state.value

fun readFlag96(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag97(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

fun readFlag99(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag100(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

private fun readText102(state: MutableState<String>): String = state.value

fun readText105(state: MutableState<String>): String = state.value

private fun readFlag108(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag109(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

fun readText111(state: MutableState<String>): String = state.value

/**
 * One of the two text setters; this one takes a non-null String, the one below a nullable holder
 * for error text.
 */
private fun setText112(state: MutableState<String>, text: String) { state.value = text }

fun readFlag114(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag115(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

private fun readText117(state: MutableState<String>): String = state.value

private fun setText118(state: MutableState<String?>, text: String?) { state.value = text }

/**
 * The Int pair reads and writes a counter; loginButtonClick uses it to count successful code
 * sends.
 */
fun readCount120(state: MutableState<Int>): Int = state.value

fun writeCount121(state: MutableState<Int>, count: Int) { state.value = count }

fun readFlag123(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag124(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

fun readText126(state: MutableState<String>): String = state.value

fun readText129(state: MutableState<String>): String = state.value

fun readFlag157(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag158(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

/**
 * Registers or logs in from state holders. In registration mode it checks the inputs, asks the
 * view model to send a registration SMS code and records the result in the holders; in login mode
 * it calls login directly.
 */
private fun loginButtonClick(
    isValid: Boolean,
    model: MainViewModel,
    account: String,
    isRegisterMode: MutableState<Boolean>,
    useDateCheck: MutableState<Boolean>,
    dateText: MutableState<String>,
    idText: MutableState<String>,
    nameText: MutableState<String>,
    emailText: MutableState<String>,
    isSending: MutableState<Boolean>,
    errorText: MutableState<String?>,
    otpText: MutableState<String>,
    otpSent: MutableState<Boolean>,
    resendCount: MutableState<Int>,
    usernameText: MutableState<String>,
    rememberFlag: MutableState<Boolean>,
    biometricFlag: MutableState<Boolean>,
) {
    // The mode flag decides the branch; registration never reaches login in the same call.
    if (readFlag24(isRegisterMode)) {
        // Only when the date check is on must the date match the pattern and the id text be
        // exactly 36 characters; otherwise that part passes.
        val isDateValid = if (readFlag123(useDateCheck)) {
            Regex("""\d{4}-\d{2}-\d{2}""").matches(readText126(dateText)) && readText129(idText).length == 36
        } else {
            true
        }
        // Along with isValid, name and e-mail must be non-blank; if anything fails, the function
        // returns without changing any state.
        if (isValid && readText12(nameText).isNotBlank() && readText9(emailText).isNotBlank() && isDateValid) {
            // The sending flag and the cleared error and code are set before the request, so the
            // caller can show progress and a fresh code field.
            writeFlag115(isSending, true)
            setText118(errorText, null)
            setText112(otpText, "")
            // The callback clears the sending flag first, so both success and failure end the busy
            // state.
            model.sendRegistrationOtp(account) { success, msg ->
                writeFlag115(isSending, false)
                if (success) {
                    // On success the sent flag is raised and the counter rises by one; for
                    // example, the second successful send turns 1 into 2.
                    writeFlag109(otpSent, true)
                    writeCount121(resendCount, readCount120(resendCount) + 1)
                } else {
                    // On failure the message from the view model becomes the error text, and the
                    // sent flag stays as it was.
                    setText118(errorText, msg)
                }
            }
        }
    } else {
        // The second argument is the value of usernameText, followed by the remember and biometric
        // flags.
        model.login(account, readText18(usernameText), readFlag27(rememberFlag), readFlag30(biometricFlag))
    }
}

/**
 * Inverts the given flag, then clears the view model's status; the order does not matter, since
 * the two touch different state.
 */
private fun clearStatusClick(model: MainViewModel, state: MutableState<Boolean>) {
    writeFlag25(state, !readFlag24(state))
    model.clearStatus()
}

/**
 * Further readers and an Int pair, working the same way as those above.
 */
fun readText214(state: MutableState<String>): String = state.value

fun readCount217(state: MutableState<Int>): Int = state.value

fun writeCount218(state: MutableState<Int>, count: Int) { state.value = count }

// SMS code countdown: shows the remaining time, offers resend or manual entry once
// the code has expired, and hosts the code-entry dialog.
@Composable
internal fun SmsOtpTimerSection(
    phoneNumber: String,
    viewModel: MainViewModel,
    resetKey: Int,
    onResend: () -> Unit
) {
    // Starts at 180, so the first frame already shows 3:00 before the countdown effect sets it.
    var remainingSeconds by remember { mutableStateOf(180) }
    var showOtpEntryDialog by remember { mutableStateOf(false) }
    var otpInput by remember { mutableStateOf("") }
    var otpLoading by remember { mutableStateOf(false) }
    var otpError by remember { mutableStateOf<String?>(null) }

    // Startet den Countdown neu, sobald sich resetKey ändert
    LaunchedEffect(resetKey) {
        // Restarted by each new resetKey, which cancels the running loop. The value goes from 180
        // down to 0, one step per second, and the last delay follows after 0 has been shown.
        for (i in 180 downTo 0) {
            remainingSeconds = i
            delay(1000L)
        }
    }

    Spacer(Modifier.height(4.dp))
    // Example: 125 seconds shows "2:05", as 125 / 60 is 2 and 125 % 60 is 5, padded to two digits.
    if (remainingSeconds > 0) {
        Text(
            text = "Code läuft ab in %d:%02d".format(remainingSeconds / 60, remainingSeconds % 60),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
    } else {
        // At zero the countdown text is replaced by the expiry message with two buttons side by
        // side.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = "Der Code ist abgelaufen.",
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Resend is left to the caller; this section only restarts when the caller passes
                // a new resetKey.
                OutlinedButton(onClick = onResend, modifier = Modifier.weight(1f)) {
                    Text("Code neu senden")
                }
                // Manual entry stays possible after expiry, and the server decides whether the
                // code still counts.
                OutlinedButton(onClick = { showOtpEntryDialog = true }, modifier = Modifier.weight(1f)) {
                    Text("Code eintragen")
                }
            }
        }
    }

    // Back press or outside taps close the dialog only when no check is running, and the error is
    // cleared then.
    if (showOtpEntryDialog) {
        AlertDialog(
            onDismissRequest = {
                if (!otpLoading) { showOtpEntryDialog = false; otpError = null }
            },
            title = { Text("Bestätigungscode eingeben") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The hint uses the number given by the caller.
                    Text(
                        "Wir haben einen 6-stelligen Code an $phoneNumber per SMS gesendet.",
                        fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Input longer than six characters is dropped whole, and confirm turns on only
                    // at exactly six characters while no check runs.
                    OutlinedTextField(
                        value = otpInput,
                        onValueChange = { v -> if (v.length <= 6) otpInput = v },
                        label = { Text("6-stelliger Code") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        supportingText = otpError?.let { { Text(it, color = MaterialTheme.colorScheme.error) } }
                    )
                }
            },
            confirmButton = {
                Button(
                    enabled = otpInput.length == 6 && !otpLoading,
                    onClick = {
                        otpLoading = true; otpError = null
                        viewModel.completeRegistration(phoneNumber, otpInput) { ok ->
                            otpLoading = false
                            // On failure the dialog stays open with the error under the field; on
                            // success it closes and the error is cleared.
                            if (!ok) otpError = "Der Code ist ungültig oder abgelaufen. Bitte erneut senden."
                            else showOtpEntryDialog = false
                        }
                    }
                ) {
                    // The button shows a small spinner instead of its label while the check runs.
                    if (otpLoading) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    else Text("Bestätigen")
                }
            },
            dismissButton = {
                TextButton(
                    enabled = !otpLoading,
                    onClick = { showOtpEntryDialog = false; otpError = null }
                ) {
                    // Cancel is disabled during a check and otherwise closes the dialog and clears
                    // the error.
                    Text("Abbrechen")
                }
            }
        )
    }
}
