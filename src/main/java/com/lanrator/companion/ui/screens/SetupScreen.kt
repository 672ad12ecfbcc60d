/*
 * A Compose screen that registers this phone with an already running server. The user enters an
 * address, may probe the server's certificate, then enters credentials and connects. Nearly all
 * state (address, credentials, busy flag, certificate result, acceptance and messages) is read
 * from AppViewModel during composition, and input goes back through its change handlers and
 * actions. Only the token-overwrite acknowledgement is local. When the view model reports
 * loggedIn, the screen calls onLoggedIn so the caller can move on.
 */
package com.lanrator.companion.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.lanrator.companion.net.CertificateInfo
import com.lanrator.companion.ui.AppViewModel
import java.text.DateFormat
import java.util.Date

@Composable
fun SetupScreen(
    viewModel: AppViewModel,
    onLoggedIn: () -> Unit,
) {
    // Kept with remember rather than in the view model, so it resets to unchecked whenever the
    // screen leaves composition. Connect stays disabled until it is checked.
    var replaceAcknowledged by remember { mutableStateOf(false) }

    // Keyed on loggedIn, so the effect restarts each time the flag changes. It calls onLoggedIn
    // only when the value is true, including on first entry if already logged in; a false value
    // does nothing.
    LaunchedEffect(viewModel.loggedIn) {
        if (viewModel.loggedIn) onLoggedIn()
    }

    // verticalScroll lets the whole form scroll when it is taller than the screen, so the Connect
    // button and messages stay reachable.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Connect to Lanrator", style = MaterialTheme.typography.headlineSmall)

        Card {
            Text(
                "One-time setup registers this phone with your ALREADY RUNNING Lanrator server. " +
                    "It is not the first-account wizard, and it does not use the companion feature flag.",
                modifier = Modifier.padding(12.dp),
            )
        }

        OutlinedTextField(
            value = viewModel.instanceUrl,
            onValueChange = viewModel::onUrlChanged,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Server address") },
            singleLine = true,
        )

        // Disabled while busy or while the address is blank, so a probe cannot start while another
        // view-model action is running.
        OutlinedButton(
            onClick = viewModel::probeCertificate,
            enabled = !viewModel.busy && viewModel.instanceUrl.isNotBlank(),
        ) {
            Text("Check server certificate")
        }

        // Shown only when a rejection is known but no probe result exists yet. Once
        // certificateInfo arrives, the card below replaces this hint.
        if (viewModel.certificateRejected && viewModel.certificateInfo == null) {
            Text(
                "The certificate is not trusted by this device. Check it to review its fingerprint, " +
                    "then choose whether to trust it.",
                color = MaterialTheme.colorScheme.error,
            )
        }

        viewModel.certificateInfo?.let { info ->
            CertificateCard(
                info = info,
                accepted = viewModel.certificateAccepted,
                onAcceptChange = viewModel::acceptCertificate,
            )
        }

        // Shown independently of the card, so a warning stays visible whether or not a probe
        // result is present.
        viewModel.certificateWarning?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }

        OutlinedTextField(
            value = viewModel.username,
            onValueChange = viewModel::onUsernameChanged,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Account username") },
            singleLine = true,
        )

        OutlinedTextField(
            value = viewModel.password,
            onValueChange = viewModel::onPasswordChanged,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = replaceAcknowledged,
                onCheckedChange = { replaceAcknowledged = it },
            )
            Text("I understand the account's API token will be overwritten.")
        }

        // Username must be non-blank but password only non-empty. For example, a username of a
        // single space disables the button, while a password of a single space enables it.
        Button(
            onClick = viewModel::completeSetup,
            modifier = Modifier.fillMaxWidth(),
            enabled = !viewModel.busy &&
                replaceAcknowledged &&
                viewModel.username.isNotBlank() &&
                viewModel.password.isNotEmpty(),
        ) {
            Text("Connect")
        }

        // Setup failures from the view model appear here, below the Connect button.
        viewModel.setupMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }

        // The spinner is driven by the same busy flag that disables both buttons.
        if (viewModel.busy) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                CircularProgressIndicator()
            }
        }

        // Extra space at the end so the last element is not flush with the bottom edge when
        // scrolled.
        Spacer(Modifier.height(24.dp))
    }
}

/** Shows the probed certificate; untrusted ones expose the fingerprint and an explicit trust checkbox. */
@Composable
private fun CertificateCard(
    info: CertificateInfo,
    accepted: Boolean,
    onAcceptChange: (Boolean) -> Unit,
) {
    // Remembered so the formatter is built once rather than on every recomposition. It uses the
    // default locale's date-time style.
    val dateFormat = remember { DateFormat.getDateTimeInstance() }

    Card {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("Server certificate", style = MaterialTheme.typography.titleMedium)
            Text(
                "This probe reads the certificate the server presents for this hostname. " +
                    "Hostname verification happens on the real request (sign-in and location reports), " +
                    "not in the probe.",
                style = MaterialTheme.typography.bodySmall,
            )
            Text("Subject: ${info.subject}", style = MaterialTheme.typography.bodySmall)
            Text("Issuer: ${info.issuer}", style = MaterialTheme.typography.bodySmall)
            // notBefore and notAfter are passed to Date(Long), so they are read as epoch
            // milliseconds.
            Text(
                "Valid: ${dateFormat.format(Date(info.notBefore))} \u2013 ${dateFormat.format(Date(info.notAfter))}",
                style = MaterialTheme.typography.bodySmall,
            )

            // A certificate the platform trusts gets no fingerprint or checkbox, so acceptance
            // cannot be changed from this card.
            if (info.trustedByPlatform) {
                Text(
                    "Trusted by this device. No fingerprint is needed.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                Text(
                    "NOT trusted by this device. Review the fingerprint and choose to trust it only " +
                        "if you recognize it.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text("SHA-256 fingerprint:", style = MaterialTheme.typography.bodySmall)
                // The fingerprint is selectable, so the user can copy it to compare against a
                // known value.
                SelectionContainer {
                    Text(
                        info.sha256,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The checkbox is controlled: it shows the accepted value from the view model,
                    // and a tap only calls onAcceptChange. Its mark changes only after the caller
                    // updates accepted.
                    Checkbox(checked = accepted, onCheckedChange = onAcceptChange)
                    Text("I recognize this fingerprint and choose to trust it for ${info.host}")
                }
            }
        }
    }
}
