/*
 * Builds the contact import screen and its helpers. Once the contacts permission is granted,
 * readPhoneBook loads address-book entries on the IO dispatcher, and their distinct numbers go to
 * lookupPhoneContacts. The matches that come back through phoneLookupMatches are joined to each
 * book number by digits only. The list then sorts and filters the entries and passes the map, the
 * sets of known fake numbers and user ids, the lookup state and the invite URL to each item.
 * PhoneBookContactCard turns these into one action per entry; the two-argument addContact sends a
 * request and later stores the book name as the local alias.
 */
package com.pellavio.app.ui.screens

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope
import coil.compose.AsyncImage
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.pellavio.app.data.network.PhoneLookupMatch
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.addContact
import com.pellavio.app.ui.lookupPhoneContacts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One person from the device's address book, with every phone number in E.164 form. */
internal data class PhoneBookContact(
    val id: Long,
    /** Given name, or the whole display name when the entry has no structured name. */
    val firstName: String,
    val lastName: String,
    /** The nickname stored in the address book, if any. */
    val alias: String?,
    val phoneNumbers: List<String>,
) {
    /** Name shown in the list: first and last name. */
    val fullName: String get() = "$firstName $lastName".trim()
}

/** A phone number that belongs to an account of the app: the server's match and its avatar URL. */
internal data class LetheLookupResult(
    val match: PhoneLookupMatch,
    val imageUrl: String?,
)

/**
 * Finds friends from the device's address book: reads its phone numbers (after asking for the
 * contacts permission), asks the server which of them belong to accounts ([lookupPhoneContacts]),
 * and lists every address-book entry with the fitting action: add the account as contact, show
 * that it is a contact already, or invite the person by SMS with the own invite link. Leaving the
 * screen clears the lookup result.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactImportScreen(
    viewModel: MainViewModel,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    /**
     * Checked when the screen first composes; after that, only the launcher's result changes it.
     */
    var hasPermission by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
    }
    /**
     * Saveable, so the hint to open the settings survives rotation after a refusal.
     */
    var permissionDenied by rememberSaveable { mutableStateOf(false) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasPermission = granted
        permissionDenied = !granted
    }

    // Null until the address book has been read.
    val phoneBook = remember { mutableStateOf<List<PhoneBookContact>?>(null) }
    /**
     * Set after the lookup call returns, or straight after the read when there are no numbers. It
     * drives the progress row and the cards' spinners.
     */
    val lookupDone = remember { mutableStateOf(false) }
    val matches by viewModel.phoneLookupMatches.collectAsState()
    val contacts by viewModel.contacts.collectAsState(initial = emptyList())
    val inviteLinkUrl = viewModel.inviteLinkUrl.collectAsState()
    /**
     * An empty string while no link exists; the card disables its invite button for a blank URL.
     */
    val inviteUrl = remember { derivedStateOf { inviteLinkUrl.value.orEmpty() } }
    var query by rememberSaveable { mutableStateOf("") }

    /**
     * Runs once. It asks only when the permission is missing; a grant then changes hasPermission
     * and starts the read effect below.
     */
    LaunchedEffect(Unit) {
        if (!hasPermission) permissionLauncher.launch(Manifest.permission.READ_CONTACTS)
        // The invite link is needed for the invite buttons; it is made once per session.
        if (viewModel.inviteLinkUrl.value == null) viewModel.generateInviteLink()
    }
    /**
     * Restarts whenever hasPermission changes. The address book is read on the IO dispatcher
     * because content-resolver queries block.
     */
    LaunchedEffect(hasPermission) {
        if (!hasPermission) return@LaunchedEffect
        val entries = withContext(Dispatchers.IO) { readPhoneBook(context) }
        phoneBook.value = entries
        // A number stored under several entries is sent only once.
        val numbers = entries.flatMap { it.phoneNumbers }.distinct()
        // With no numbers, the server is not asked. lookupDone is still set, so cards show invite
        // buttons instead of spinners.
        if (numbers.isNotEmpty()) viewModel.lookupPhoneContacts(numbers)
        lookupDone.value = true
    }
    /**
     * ContactImportDisposer is returned as the effect's result, so its dispose runs when the
     * screen leaves composition.
     */
    DisposableEffect(Unit) { ContactImportDisposer(viewModel) }

    // Every number of the address book, mapped to the account it belongs to (null: none). Numbers
    // are compared by their digits, so the server may write them with or without "+".
    val letheMap = remember(phoneBook.value, matches) {
        // Keys hold digits only: "+491701234567" becomes "491701234567", so it matches the
        // server's number whether or not that number has a plus sign. If two matches share the
        // same digits, associateBy keeps the last one.
        val byDigits = matches.associateBy { it.phoneNumber.filter(Char::isDigit) }
        (phoneBook.value ?: emptyList()).flatMap { it.phoneNumbers }.associateWith { number ->
            byDigits[number.filter(Char::isDigit)]?.let { match ->
                LetheLookupResult(match, match.profileImageUrl?.takeIf { it.isNotBlank() }?.let { viewModel.toAbsoluteUrl(it) })
            }
        }
    }
    /**
     * This set and the next are rebuilt only when the contacts list changes. A card treats a match
     * as known if either its fake number or its user id is found in them.
     */
    val existingFakeNumbers = remember(contacts) { contacts.map { it.fakeNumber }.toSet() }
    val existingContactUserIds = remember(contacts) { contacts.map { it.userId }.toSet() }
    // Entries with an account come first, then all others by name; the search narrows both.
    val shown = remember(phoneBook.value, letheMap, query) {
        // The query is trimmed and lower-cased. Names and aliases match by substring, so "ann"
        // finds "Johanna".
        val q = query.trim().lowercase()
        // The query's digits drive a separate number search. For example, "170 12" gives "17012",
        // which is found in "491701234567". A query without digits never matches by number.
        val digits = q.filter(Char::isDigit)
        (phoneBook.value ?: emptyList())
            .filter { c ->
                q.isEmpty() || c.fullName.lowercase().contains(q) || c.alias?.lowercase()?.contains(q) == true ||
                    (digits.isNotEmpty() && c.phoneNumbers.any { it.filter(Char::isDigit).contains(digits) })
            }
            .sortedWith(compareBy<PhoneBookContact> { c -> c.phoneNumbers.none { letheMap[it] != null } }.thenBy { it.fullName.lowercase() })
    }
    /**
     * Counts entries, not numbers, so an entry with two matched numbers counts once.
     */
    val onAppCount = remember(phoneBook.value, letheMap) {
        (phoneBook.value ?: emptyList()).count { c -> c.phoneNumbers.any { letheMap[it] != null } }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Kontakte importieren") },
                navigationIcon = { ContactImportBackButton(onBack)() }
            )
        }
    ) { padding ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            val entries = phoneBook.value
            when {
                // This branch must come first: without the permission the book stays null, and the
                // loading branch would otherwise spin forever.
                !hasPermission -> ContactImportPermissionHint(
                    permissionDenied = permissionDenied,
                    onRequest = { permissionLauncher.launch(Manifest.permission.READ_CONTACTS) },
                    onOpenSettings = {
                        context.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                )
                entries == null -> Column(
                    Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(12.dp))
                    Text("Adressbuch wird gelesen …")
                }
                // readPhoneBook leaves out entries without a readable number, so this branch also
                // covers a book whose numbers all failed to parse.
                entries.isEmpty() -> Text(
                    "In deinem Adressbuch gibt es keine Kontakte mit Telefonnummer.",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(32.dp),
                    textAlign = TextAlign.Center
                )
                else -> Column(Modifier.fillMaxSize()) {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        placeholder = { Text("Name oder Nummer suchen") },
                        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                        singleLine = true
                    )
                    Row(
                        Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The row is reached only once entries exist, so the spinner here covers
                        // the server lookup alone.
                        if (!lookupDone.value) {
                            CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                            Text("Abgleich mit dem Server …", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        } else {
                            // German needs different wording for 0, 1 and more. The total is the
                            // size of the whole book, not of the filtered list.
                            Text(
                                when (onAppCount) {
                                    0 -> "Keiner deiner ${entries.size} Kontakte nutzt die App bisher."
                                    1 -> "1 deiner ${entries.size} Kontakte nutzt die App."
                                    else -> "$onAppCount deiner ${entries.size} Kontakte nutzen die App."
                                },
                                fontSize = 13.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    // The book is non-empty here, so only the search can leave the list empty.
                    if (shown.isEmpty()) {
                        Text(
                            "Keine Treffer für „${query.trim()}“.",
                            modifier = Modifier.padding(24.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Keyed by address-book id, so a card's saved "requested" state stays with
                        // its contact when sorting or filtering moves it.
                        items(
                            count = shown.size,
                            key = { index -> shown[index].id },
                            contentType = ContactImportDefaultKey,
                            itemContent = { index ->
                                ContactImportItemContent(
                                    shown, letheMap, existingFakeNumbers, existingContactUserIds,
                                    lookupDone.value, viewModel, inviteUrl
                                )(this, index)
                            }
                        )
                    }
                }
            }
        }
    }
}

/** Why the permission is needed, with the button that asks for it (or opens the settings). */
@Composable
private fun ContactImportPermissionHint(
    permissionDenied: Boolean,
    onRequest: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Default.Contacts, contentDescription = null, modifier = Modifier.size(56.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(16.dp))
        Text(
            "Um Freunde aus deinem Adressbuch zu finden, braucht die App Zugriff auf deine Kontakte. " +
                "Nur die Telefonnummern werden zum Abgleich an den Server gesendet.",
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(20.dp))
        Button(onClick = onRequest) { Text("Zugriff erlauben") }
        // After a refusal Android may no longer show the dialog; then only the settings help.
        if (permissionDenied) {
            TextButton(onClick = onOpenSettings) { Text("App-Einstellungen öffnen") }
        }
    }
}

/**
 * One address-book entry. Its first number that belongs to an account decides the action: such an
 * account is added with [onAdd] unless it is a contact already (by fake number or user id). Without
 * an account, once the lookup is done, the person can be invited by SMS with [inviteUrl].
 */
@Composable
internal fun PhoneBookContactCard(
    contact: PhoneBookContact,
    letheMap: Map<String, LetheLookupResult?>,
    existingFakeNumbers: Set<String>,
    existingContactUserIds: Set<String>,
    lookupDone: Boolean,
    inviteUrl: String,
    onAdd: (PhoneLookupMatch) -> Unit,
) {
    val context = LocalContext.current
    // The order of phoneNumbers decides: the first number with a match wins, even if a later
    // number belongs to another account.
    val result = contact.phoneNumbers.firstNotNullOfOrNull { letheMap[it] }
    // False without a match. With a match, either a known fake number or a known user id is
    // enough.
    val isContact = result != null &&
        (result.match.fakeNumber in existingFakeNumbers || result.match.userId in existingContactUserIds)
    // Set after a tap, so the request is not sent twice while the partner has not answered.
    var requested by rememberSaveable(contact.id) { mutableStateOf(false) }
    // Falls back to the alias when the name is blank. If both are blank, the avatar shows "?".
    val shownName = contact.fullName.ifBlank { contact.alias.orEmpty() }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(if (result != null) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center
            ) {
                // imageUrl is set only for a non-blank profile URL; otherwise the name's first
                // letter fills the circle.
                if (result?.imageUrl != null) {
                    AsyncImage(
                        model = result.imageUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Text(
                        shownName.firstOrNull()?.uppercase() ?: "?",
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(shownName, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    formatPhoneNumber(contact.phoneNumbers.first()),
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                if (result != null) {
                    Text(
                        "In der App: " + (result.match.name?.takeIf { it.isNotBlank() } ?: result.match.fakeNumber),
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.primary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            // The branch order sets the priority: a known contact, then a sent request, then the
            // add button. Without a match, a spinner shows until the lookup ends, followed by the
            // invite button.
            when {
                isContact -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.CheckCircle, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("Kontakt", fontSize = 13.sp, color = MaterialTheme.colorScheme.primary)
                }
                result != null && requested -> Text("Angefragt", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                result != null -> Button(
                    onClick = {
                        requested = true
                        onAdd(result.match)
                    },
                    contentPadding = PaddingValues(horizontal = 12.dp)
                ) {
                    Icon(Icons.Default.PersonAdd, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("Hinzufügen", fontSize = 13.sp)
                }
                !lookupDone -> CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                else -> OutlinedButton(
                    onClick = { inviteBySms(context, contact.phoneNumbers.first(), inviteUrl) },
                    enabled = inviteUrl.isNotBlank(),
                    contentPadding = PaddingValues(horizontal = 12.dp)
                ) {
                    Text("Einladen", fontSize = 13.sp)
                }
            }
        }
    }
}

/**
 * Sends a contact request to [fakeNumber] (see the one-argument [addContact]) and gives the
 * contact [displayName], its name in the address book, as local name: at once if it is stored
 * already, else when it arrives (the partner accepted) while the app runs. A local name set in
 * the meantime is kept.
 */
internal fun MainViewModel.addContact(fakeNumber: String, displayName: String) {
    // The request is sent first; everything after this only stores a local name.
    addContact(fakeNumber)
    // A blank book name sends the request but sets no alias.
    val alias = displayName.trim().takeIf { it.isNotEmpty() } ?: return
    viewModelScope.launch {
        // Waits for the first emission of the contact list that holds this fake number. Until then
        // the coroutine stays suspended; it ends with viewModelScope.
        val contact = contactDao.getAllContacts()
            .mapNotNull { list -> list.firstOrNull { it.fakeNumber == fakeNumber } }
            .first()
        // Only a missing alias is filled, so a name the user set in the meantime is kept.
        if (contact.customAlias == null) contactDao.updateAlias(contact.userId, alias)
    }
}

/**
 * Reads every address-book entry that has a phone number. Numbers are brought into E.164 form,
 * read in the SIM's country when they lack a country code (Germany without SIM); numbers that
 * cannot be read that way are left out, and so are entries left without any.
 */
internal fun readPhoneBook(context: Context): List<PhoneBookContact> {
    val resolver = context.contentResolver
    // The SIM country is upper-cased for the parser; a missing or empty value falls back to "DE".
    val region = context.getSystemService(TelephonyManager::class.java)?.simCountryIso.orEmpty().uppercase().ifEmpty { "DE" }
    val util = PhoneNumberUtil.getInstance()
    // Keeps the order in which contacts are first seen, which becomes the result order. It also
    // records which ids have at least one readable number.
    val displayNames = LinkedHashMap<Long, String>()
    // One set per contact drops repeats, such as "0170 1234567" and "+49 170 1234567", which both
    // become "+491701234567". It keeps the order of first appearance.
    val numbers = HashMap<Long, LinkedHashSet<String>>()

    // A null selection and sort order read every phone row. A null cursor skips the loop, so the
    // result is an empty list.
    resolver.query(
        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        arrayOf(
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
        ),
        null, null, null
    )?.use { cursor ->
        while (cursor.moveToNext()) {
            // Column indexes follow the projection: 0 is the contact id, 1 the display name, 2 the
            // number.
            val id = cursor.getLong(0)
            val raw = cursor.getString(2) ?: continue
            val e164 = try {
                // A number without a country code is read in the region; with "DE", "0170 1234567"
                // parses to +49 170 1234567.
                val parsed = util.parse(raw, region)
                // isPossibleNumber checks the length only, so a number of plausible length is kept
                // even if it is not assigned.
                if (util.isPossibleNumber(parsed)) util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164) else null
            } catch (_: NumberParseException) {
                null
            } ?: continue
            // A contact is recorded only once it has a readable number, so entries with none never
            // enter either map.
            displayNames.getOrPut(id) { cursor.getString(1).orEmpty() }
            numbers.getOrPut(id) { LinkedHashSet() }.add(e164)
        }
    }
    // Skips the second query when no entry has a readable number.
    if (displayNames.isEmpty()) return emptyList()

    // Given and family names and nicknames come from the entries' data rows.
    val givenNames = HashMap<Long, String>()
    val familyNames = HashMap<Long, String>()
    val nicknames = HashMap<Long, String>()
    // A second pass over the data table fetches structured names and nicknames; the MIME type
    // selection keeps other row kinds out.
    resolver.query(
        ContactsContract.Data.CONTENT_URI,
        arrayOf(
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
            ContactsContract.CommonDataKinds.Nickname.NAME,
        ),
        "${ContactsContract.Data.MIMETYPE} IN (?, ?)",
        arrayOf(
            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
        ),
        null
    )?.use { cursor ->
        while (cursor.moveToNext()) {
            val id = cursor.getLong(0)
            // Contacts without a readable number are skipped here as well.
            if (id !in displayNames) continue
            // The same projection columns mean different things for each MIME type. The row's type
            // decides which to read: column 4 for a nickname, columns 2 and 3 for a name.
            if (cursor.getString(1) == ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE) {
                // putIfAbsent keeps the first non-blank value when a contact has several such
                // rows.
                cursor.getString(4)?.takeIf { it.isNotBlank() }?.let { nicknames.putIfAbsent(id, it.trim()) }
            } else {
                cursor.getString(2)?.takeIf { it.isNotBlank() }?.let { givenNames.putIfAbsent(id, it.trim()) }
                cursor.getString(3)?.takeIf { it.isNotBlank() }?.let { familyNames.putIfAbsent(id, it.trim()) }
            }
        }
    }

    // Given and family names are used together. A contact with only a family name gets its display
    // name as firstName and an empty lastName, so the name is not shown twice.
    return displayNames.map { (id, displayName) ->
        val given = givenNames[id]
        PhoneBookContact(
            id = id,
            firstName = given ?: displayName.ifBlank { numbers[id]!!.first() },
            lastName = if (given != null) familyNames[id].orEmpty() else "",
            alias = nicknames[id],
            phoneNumbers = numbers[id]!!.toList(),
        )
    }
}

/** An E.164 number in international notation ("+49 170 1234567"); unreadable ones stay as they are. */
private fun formatPhoneNumber(e164: String): String = try {
    val util = PhoneNumberUtil.getInstance()
    // A null region works for E.164 input, which starts with "+". Anything that fails to parse is
    // returned unchanged.
    util.format(util.parse(e164, null), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
} catch (_: NumberParseException) {
    e164
}

/** Opens the SMS app with an invitation and [inviteUrl] for [number]; without one, any app that shares text. */
private fun inviteBySms(context: Context, number: String, inviteUrl: String) {
    // The message text; the same text is used for SMS and for sharing.
    val text = "Schreib mir auf Lethe: $inviteUrl"
    try {
        // "smsto:" with the encoded number opens a new SMS to that number, and sms_body pre-fills
        // the text.
        context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number))).putExtra("sms_body", text))
    } catch (_: ActivityNotFoundException) {
        // Without an SMS app, a share chooser offers the same text with no recipient.
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        context.startActivity(Intent.createChooser(send, "Einladung teilen"))
    }
}
