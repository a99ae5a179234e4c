package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.pellavio.app.R
import com.pellavio.app.data.network.CreatorContentResponse
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.fetchSparksBySound

/**
 * Alle Sparks mit dem Sound des Sparks [spark_id]. Oben der Sound (Titel, Künstler, Cover) mit
 * „Sound verwenden“, darunter die Sparks; der erste ist groß. Tippen öffnet den Spark im Feed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SparkSoundScreen(
    spark_id: String,
    viewModel: MainViewModel,
    onBack: () -> Unit,
    onWatchSpark: (String) -> Unit,
    onUseSound: (String, String?, String?, String?) -> Unit
) {
    // null while loading.
    var sparks by remember { mutableStateOf<List<CreatorContentResponse>?>(null) }
    LaunchedEffect(spark_id) {
        sparks = null
        viewModel.fetchSparksBySound(spark_id) { sparks = it.map { s -> s.withAbsoluteMedia(viewModel) } }
    }
    val list = sparks.orEmpty()
    // The sound belongs to the spark it came from; that one, or else the first, describes it.
    val origin = list.firstOrNull { it.id == spark_id } ?: list.firstOrNull()
    val cover = origin?.previewImageUrl ?: origin?.sparkImageUrls?.firstOrNull()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.spark_editor_original_sound)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.sparks_feed_back))
                    }
                }
            )
        }
    ) { padding ->
        if (sparks == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            return@Scaffold
        }
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                SparkSoundHeader(
                    title = origin?.musicTitle,
                    artist = origin?.musicArtist ?: origin?.creatorName,
                    coverUrl = cover,
                    count = list.size,
                    onUseSound = { onUseSound(origin?.id ?: spark_id, origin?.musicTitle, origin?.musicArtist, cover) }
                )
            }
            if (list.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text(
                        stringResource(R.string.sparks_feed_no_sparks),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(24.dp)
                    )
                }
            }
            items(
                count = list.size,
                key = SparkSoundItemKey({ _, item -> (item as CreatorContentResponse).id }, list),
                // The featured first spark takes a whole row.
                span = SparkSoundItemSpan({ scope, index, _ -> GridItemSpan(if (index == 0) scope.maxLineSpan else 1) }, list),
                contentType = SparkSoundItemContentType(list)
            ) { index -> SparkSoundItemContent(list, onWatchSpark)(this, index) }
        }
    }
}

/** Kopf: Cover, Titel und Künstler des Sounds, Anzahl der Sparks, „Sound verwenden“. */
@Composable
private fun SparkSoundHeader(title: String?, artist: String?, coverUrl: String?, count: Int, onUseSound: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(88.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center
            ) {
                if (coverUrl != null) {
                    AsyncImage(model = coverUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    Icon(Icons.Default.MusicNote, contentDescription = null, modifier = Modifier.size(40.dp))
                }
            }
            Spacer(Modifier.width(16.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    title?.takeIf { it.isNotBlank() } ?: stringResource(R.string.spark_editor_original_sound),
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                artist?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.height(4.dp))
                Text("$count Sparks", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Spacer(Modifier.height(12.dp))
        Button(onClick = onUseSound, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Default.MusicNote, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Sound verwenden")
        }
    }
}

/** Kachel eines Sparks; die hervorgehobene ist breiter und zeigt den Titel. */
@Composable
internal fun SparkSoundTile(spark: CreatorContentResponse, isFeatured: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(if (isFeatured) 16f / 10f else 9f / 16f)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.DarkGray)
            .clickable(onClick = onClick)
    ) {
        val preview = spark.previewImageUrl ?: spark.sparkImageUrls?.firstOrNull()
        if (preview != null) {
            AsyncImage(model = preview, contentDescription = spark.title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Icon(Icons.Default.PlayArrow, contentDescription = null, tint = Color.White, modifier = Modifier.align(Alignment.Center).size(36.dp))
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.6f))))
                .padding(6.dp)
        ) {
            if (isFeatured) {
                Text(
                    spark.title ?: "",
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
            } else {
                Spacer(Modifier.weight(1f))
            }
            Icon(Icons.Default.Favorite, contentDescription = null, tint = Color.White, modifier = Modifier.size(12.dp))
            Spacer(Modifier.width(2.dp))
            Text(spark.likesCount.toString(), color = Color.White, fontSize = 11.sp)
        }
    }
}

/** Server-Pfade der Vorschaubilder als volle Adressen. */
private fun CreatorContentResponse.withAbsoluteMedia(viewModel: MainViewModel) = copy(
    mediaUrl = mediaUrl?.let { viewModel.toAbsoluteUrl(it) },
    previewImageUrl = previewImageUrl?.let { viewModel.toAbsoluteUrl(it) },
    sparkImageUrls = sparkImageUrls?.map { viewModel.toAbsoluteUrl(it) },
)
