/*
 * Returns the item-content lambda for a lazy list. Given an index, it reads that contact from
 * items and draws one row, then a thin divider. The title falls back from customAlias to username
 * to fakeNumber, and the subtitle from letheId to fakeNumber. Anonymity is checked twice: once to
 * hide the photo and once to hide the name. The send button is the row's only interaction, and it
 * passes the row's contact to onSendContact.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.pellavio.app.data.local.ContactEntity

// One row of the contact picker: avatar, name and id, and a send button.
internal fun contactPickerItemContent(
  items: List<ContactEntity>,
  onSendContact: (ContactEntity) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
  val contact: ContactEntity = items[index]
  val title: String = contact.customAlias ?: contact.username ?: contact.fakeNumber
  val subtitle: String = contact.letheId ?: contact.fakeNumber
  val imageUrl: String? = contact.profileImageUrl
  Row(
    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The photo needs both a URL and a non-anonymous contact, so an anonymous contact with a
    // profileImageUrl still gets the placeholder below.
    if (imageUrl != null && !contact.isAnonymous) {
      AsyncImage(
        model = imageUrl,
        contentDescription = null,
        modifier = Modifier.size(44.dp).clip(CircleShape),
        contentScale = ContentScale.Crop,
      )
    } else {
      // The placeholder circle uses the same 44dp size and clip as the photo, so rows line up
      // either way.
      Box(
        modifier = Modifier
          .size(44.dp)
          .clip(CircleShape)
          .background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
      ) {
        Icon(
          imageVector = Icons.Default.Person,
          contentDescription = null,
          modifier = Modifier.size(24.dp),
          tint = MaterialTheme.colorScheme.onPrimaryContainer,
        )
      }
    }
    Spacer(Modifier.width(10.dp))
    // weight(1f) gives the text all the width the avatar and button leave free, and the one-line
    // ellipsis keeps long names from pushing the button off the row.
    Column(modifier = Modifier.weight(1f)) {
      // A contact with alias Mum and isAnonymous true shows Anonym here, while the subtitle below
      // still shows its letheId or fakeNumber.
      Text(
        text = if (contact.isAnonymous) "Anonym" else title,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )
      Text(
        text = subtitle,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )
    }
    // The lambda is keyed on both the callback and the contact, so the button keeps the same
    // lambda across recompositions and gets a new one when either changes.
    val onClick: () -> Unit = remember(onSendContact, contact) { { onSendContact(contact) } }
    IconButton(onClick = onClick) {
      Icon(imageVector = Icons.Default.Send, contentDescription = null)
    }
  }
  HorizontalDivider(thickness = 0.5.dp)
}
