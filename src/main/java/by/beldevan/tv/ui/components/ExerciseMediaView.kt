/*
 * Picks one media form for an exercise card and renders it: a looping muted video, a still or
 * animated image, a timed slideshow of pose images, or a large first-letter placeholder.
 * ExerciseMediaView resolves its URLs through api.resolveUrl once per media value, then a fixed
 * priority order chooses the renderer. The paused flag goes to both the video player and the
 * slideshow timer. TvImage builds a GIF-capable Coil loader, and LoopedExoVideo owns an ExoPlayer
 * that it releases when the composable leaves or the URL changes.
 */
package by.beldevan.tv.ui.components

import android.os.Build
import android.view.ViewGroup
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import by.beldevan.tv.data.TvApi
import by.beldevan.tv.data.TvExerciseMedia
import by.beldevan.tv.ui.theme.TvColors
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import kotlinx.coroutines.delay

@Composable
fun ExerciseMediaView(
    name: String,
    media: TvExerciseMedia?,
    api: TvApi,
    paused: Boolean,
    modifier: Modifier = Modifier,
) {
    // A video entry is used only when its URL passes isDirectVideoUrl; otherwise it falls through
    // to the later branches, because imageUrl requires type "image".
    val videoUrl = remember(media) {
        media?.media?.takeIf { it.type == "video" && isDirectVideoUrl(it.url) }?.url?.let(api::resolveUrl)
    }
    val imageUrl = remember(media) {
        media?.media?.takeIf { it.type == "image" }?.url?.let(api::resolveUrl)
    }
    // Pose slideshow needs at least a start and an end pose
    val poses = remember(media) {
        if (media?.poseStartUrl != null && media.poseEndUrl != null) {
            // listOfNotNull drops poses whose resolveUrl returns null, so a missing middle pose
            // leaves just the start and finish entries. The labels later serve as content
            // descriptions.
            listOfNotNull(
                api.resolveUrl(media.poseStartUrl)?.let { "Старт" to it },
                api.resolveUrl(media.poseMidUrl)?.let { "Середина" to it },
                api.resolveUrl(media.poseEndUrl)?.let { "Финиш" to it },
            )
        } else {
            emptyList()
        }
    }
    val animUrl = remember(media) {
        // The first non-null of animationUrl, thumbnailUrl and animationPosterUrl is resolved.
        api.resolveUrl(media?.animationUrl ?: media?.thumbnailUrl ?: media?.animationPosterUrl)
    }

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(24.dp))
            .background(if (videoUrl != null) Color.Black else Color.White),
        contentAlignment = Alignment.Center,
    ) {
        // Branch order sets the priority: video, image, poses, animation, then the placeholder.
        when {
            videoUrl != null -> LoopedExoVideo(videoUrl, paused, Modifier.fillMaxSize())
            imageUrl != null -> TvImage(imageUrl, name, Modifier.fillMaxSize())
            poses.isNotEmpty() -> AnimatedPosesView(poses, paused, Modifier.fillMaxSize())
            animUrl != null -> TvImage(animUrl, name, Modifier.fillMaxSize())
            else -> Box(Modifier.fillMaxSize().background(TvColors.Surface), contentAlignment = Alignment.Center) {
                // An empty name gives empty text here, because take(1) returns "".
                Text(name.take(1).uppercase(), color = TvColors.Lime, fontSize = 110.sp, fontWeight = FontWeight.Black)
            }
        }
    }
}

/**
 * The lowercase copy makes the checks case-insensitive, so "clip.MP4?t=1" matches through ".mp4?".
 */
private fun isDirectVideoUrl(url: String): Boolean {
    val value = url.lowercase()
    return value.startsWith("/api/") || value.endsWith(".mp4") || value.endsWith(".webm") || value.endsWith(".m3u8") || "/api/uploads/" in value || "/api/media/" in value || ".mp4?" in value
}

@Composable
private fun AnimatedPosesView(
    poses: List<Pair<String, String>>,
    paused: Boolean,
    modifier: Modifier = Modifier,
) {
    // Keying remember on poses resets the index to 0 whenever a new list arrives.
    val index = remember(poses) { mutableIntStateOf(0) }

    // The effect restarts when paused or poses change. Pausing cancels the loop but keeps the
    // index, and resuming waits a full 1700 ms before the next step. With three poses the index
    // cycles 0, 1, 2, 0.
    LaunchedEffect(poses, paused) {
        if (paused || poses.size <= 1) return@LaunchedEffect
        while (true) {
            delay(1700)
            index.intValue = (index.intValue + 1) % poses.size
        }
    }

    // getOrNull guards an index left past the end of the list. first() needs a non-empty list,
    // which ExerciseMediaView ensures.
    val currentPose = poses.getOrNull(index.intValue) ?: poses.first()

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Crossfade(
            targetState = currentPose,
            animationSpec = tween(420),
            label = "poseFade",
        ) { (label, url) ->
            TvImage(url, label, Modifier.fillMaxSize(), scale = ContentScale.Fit)
        }
    }
}

/**
 * Loads an image or animated GIF with Coil, using a crossfade.
 */
@Composable
fun TvImage(
    url: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Fit,
) {
    val context = LocalContext.current
    // On API 28 and later ImageDecoder decodes animated images; older devices use GifDecoder
    // instead.
    val imageLoader = remember(context) {
        ImageLoader.Builder(context)
            .components {
                if (Build.VERSION.SDK_INT >= 28) add(ImageDecoderDecoder.Factory()) else add(GifDecoder.Factory())
            }
            .crossfade(true)
            .build()
    }
    AsyncImage(
        model = url,
        contentDescription = contentDescription,
        imageLoader = imageLoader,
        modifier = modifier,
        contentScale = scale,
    )
}

@Composable
fun LoopedExoVideo(url: String, paused: Boolean, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // A new url builds a new player. DisposableEffect is keyed on the player, so the old one is
    // released.
    val player = remember(url) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            repeatMode = Player.REPEAT_MODE_ONE
            volume = 0f
            playWhenReady = !paused
            prepare()
        }
    }
    // This keeps playWhenReady in step with later paused changes; the builder only applied the
    // initial value.
    LaunchedEffect(player, paused) { player.playWhenReady = !paused }
    DisposableEffect(player) { onDispose { player.release() } }
    AndroidView(
        factory = { ctx -> PlayerView(ctx).apply { useController = false; resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT; layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); this.player = player } },
        modifier = modifier,
        update = { it.player = player },
    )
}
