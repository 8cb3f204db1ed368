/*
 * Builds the inline video player and its full-screen dialog wrapper, plus the aspect-ratio helper
 * used to size the video. The player composable makes one ExoPlayer per URL and keeps per-URL
 * Compose state beside it. A single DisposableEffect wires up a player listener and a lifecycle
 * observer, prepares the player, and releases it when the URL or lifecycle owner changes. The
 * listener is given the same state holders that the frame, status row and error block read. The
 * button row drives the player directly while mirroring each setting in local state.
 */
package com.cymedor.android

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

@Composable
internal fun VideoPreviewDialog(url: String, title: String = "分镜预览", showAiBadge: Boolean = true, dismiss: () -> Unit) {
    // Turning off the platform default width and system-window fitting lets the black Surface fill
    // the whole screen, behind the system bars, rather than a centred dialog box.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = Color.Black) {
            VideoPreviewContent(dismiss, title, url, showAiBadge)
        }
    }
}

@Composable
internal fun NativePlayer(url: String, autoPlay: Boolean = false, height: Dp? = null, showAiBadge: Boolean = true, onEnded: () -> Unit = {}) {
    // Holding the callback in updated state lets the listener, created once per player, always
    // call the newest onEnded without rebuilding the player.
    val endedAction = rememberUpdatedState(onEnded)
    val context = LocalContext.current
    val autoRatio = remember(url) { mutableFloatStateOf(16f / 9f) }
    // When no height is given, the cap is 65% of the screen height, so an 800dp-tall screen allows
    // at most 520dp.
    val maxVideoHeight = height ?: (LocalConfiguration.current.screenHeightDp.dp * 0.65f)
    val errorMessage = remember(url) { mutableStateOf<String?>(null) }
    val isBuffering = remember(url) { mutableStateOf(true) }
    val isPlaying = remember(url) { mutableStateOf(false) }
    val videoEnded = remember(url) { mutableStateOf(false) }
    val isMuted = remember(url) { mutableStateOf(false) }
    val looping = remember(url) { mutableStateOf(false) }
    val speed = remember(url) { mutableFloatStateOf(1f) }
    val positionText = remember(url) { mutableStateOf("") }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on url like the states above, so a new URL builds a fresh player and resets every
    // state; a new lifecycle owner also builds one, since the effect below released the old one.
    // autoPlay is read only here, so changing it alone has no effect on an existing player.
    val player = remember(url, lifecycleOwner) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            playWhenReady = autoPlay
        }
    }

    // Keying on player means a URL change disposes the old player's effect, releasing it, before
    // the new one is wired up.
    DisposableEffect(player, lifecycleOwner) {
        val listener = PlayerListener(
            autoRatio,
            positionText,
            endedAction,
            isBuffering,
            videoEnded,
            isPlaying,
            errorMessage,
        )
        // Playback pauses on ON_STOP but nothing resumes it on start; the user must press play
        // again.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) player.pause()
        }
        player.addListener(listener)
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        // prepare runs after the listener is attached, so the listener also sees the events
        // produced by the first load.
        player.prepare()
        // Observer and listener are detached before release, so no callbacks reach a released
        // player.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            player.removeListener(listener)
            player.release()
        }
    }
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // Fit the video into the available width without exceeding the height limit.
            val stageWidth = minOf(maxWidth, maxVideoHeight * autoRatio.floatValue)
            // With maxWidth 360dp, a 520dp cap and 16:9, the width is min(360, 924) = 360dp and
            // the height is 202.5dp. A 9:16 video gives min(360, 292.5) = 292.5dp wide by 520dp
            // tall.
            val stageHeight = stageWidth / autoRatio.floatValue
            Box(
                modifier = Modifier
                    .width(stageWidth)
                    .height(stageHeight)
                    .testTag("video-frame"),
                contentAlignment = Alignment.TopStart,
            ) {
                AndroidView(
                    factory = { viewContext ->
                        PlayerView(viewContext).apply {
                            this.player = player
                            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                            useController = true
                            controllerShowTimeoutMs = 3000
                            // This is only the starting value; the update block below replaces it
                            // with the current playing state on every update pass.
                            keepScreenOn = true
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { view ->
                        view.player = player
                        view.keepScreenOn = isPlaying.value
                    },
                )
                // The overlay receives the frame's BoxScope and is drawn after the PlayerView, so
                // it sits on top of the video.
                if (showAiBadge) AiGeneratedOverlay()
                if (isBuffering.value) {
                    // Drawn last in the frame, the spinner covers the centre of the video while
                    // isBuffering is true.
                    CircularProgressIndicator(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(32.dp),
                        color = brand,
                    )
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = when {
                    // Branch order sets precedence: an error hides every other status, and
                    // buffering outranks ended and playing.
                    errorMessage.value != null -> "播放失败"
                    isBuffering.value -> "正在加载…"
                    videoEnded.value -> "播放结束"
                    isPlaying.value -> "正在播放"
                    else -> "已暂停"
                },
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(positionText.value, color = muted, style = MaterialTheme.typography.bodySmall)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = {
                isMuted.value = !isMuted.value
                player.volume = if (isMuted.value) 0f else 1f
            }) { Text(if (isMuted.value) "开启声音" else "静音") }
            TextButton(onClick = {
                // Cycle through 0.5×, 1×, 1.5× and 2×.
                speed.floatValue = when (speed.floatValue) {
                    // Exact float matching works because the speed only ever holds values this
                    // when assigns. 1 goes to 1.5, 1.5 to 2, 2 to 0.5, and 0.5 back to 1. Any
                    // other value would fall to 0.5.
                    0.5f -> 1f
                    1f -> 1.5f
                    1.5f -> 2f
                    else -> 0.5f
                }
                player.setPlaybackSpeed(speed.floatValue)
            }) { Text("倍速 ${speed.floatValue}×") }
            TextButton(onClick = {
                looping.value = !looping.value
                player.repeatMode = if (looping.value) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
            }) { Text(if (looping.value) "循环：开" else "循环：关") }
            // Replay seeks to the start and plays, which also restarts a clip that has ended.
            TextButton(onClick = {
                player.seekTo(0)
                player.play()
            }) { ReplayLabel() }
        }
        // The message and retry button are shown only while an error is stored.
        errorMessage.value?.let { message ->
            Text(message, color = MaterialTheme.colorScheme.error)
            SecondaryButton("重试播放") {
                // Clearing the error first and forcing buffering to true makes the status read as
                // loading at once, before prepare and play are called again.
                errorMessage.value = null
                isBuffering.value = true
                player.prepare()
                player.play()
            }
        }
    }
}

// Falls back to 16:9 for invalid sizes; inverts the ratio for video rotated by 90 or 270 degrees.
internal fun videoDisplayRatio(
    width: Int,
    height: Int,
    pixelRatio: Float = 1f,
    rotation: Int = 0,
): Float {
    // Zero or negative sizes and a non-finite or non-positive pixel ratio would give a zero,
    // infinite or NaN ratio, so the 16:9 default is returned instead.
    if (width <= 0 || height <= 0 || !pixelRatio.isFinite() || pixelRatio <= 0f) return 16f / 9f
    // The pixel ratio widens the stored width: 1440×1080 with a ratio of 4/3 gives 1920/1080 ≈
    // 1.778.
    val displayRatio = (width.toFloat() * pixelRatio) / height.toFloat()
    // Only exactly 90 and 270 invert the ratio, so 1920×1080 turned 90 degrees gives 0.5625. A
    // rotation of 180 keeps 1.778.
    return if (rotation == 90 || rotation == 270) 1f / displayRatio else displayRatio
}

/**
 * Mirrors the player into NativePlayer's state: the frame ratio from the video size, buffering,
 * playing, ended (which also calls the newest onEnded), the error message and the position text.
 */
internal class PlayerListener(
    private val ratio: MutableFloatState,
    private val positionText: MutableState<String>,
    private val onEnded: State<() -> Unit>,
    private val buffering: MutableState<Boolean>,
    private val ended: MutableState<Boolean>,
    private val playing: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : Player.Listener {
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        ratio.floatValue = videoDisplayRatio(
            videoSize.width,
            videoSize.height,
            videoSize.pixelWidthHeightRatio,
            videoSize.unappliedRotationDegrees,
        )
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        buffering.value = playbackState == Player.STATE_BUFFERING
        ended.value = playbackState == Player.STATE_ENDED
        if (playbackState == Player.STATE_ENDED) onEnded.value()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.value = isPlaying
    }

    override fun onPlayerError(error: PlaybackException) {
        this.error.value = "视频加载失败（${error.errorCodeName}）"
    }

    // Runs after every batch of player events, so the text moves on play, pause, seek and end,
    // for example "00:12 / 01:30"; it stays blank until the duration is known.
    override fun onEvents(player: Player, events: Player.Events) {
        positionText.value = if (player.duration == C.TIME_UNSET) "" else "${clock(player.currentPosition)} / ${clock(player.duration)}"
    }

    private fun clock(millis: Long) = "%02d:%02d".format(millis / 60_000, millis / 1000 % 60)
}

@Composable
private fun ReplayLabel() = Text("重播")

/** The full-screen preview: the title and a close button above the player, which starts at once. */
@Composable
private fun VideoPreviewContent(dismiss: () -> Unit, title: String, url: String, showAiBadge: Boolean) {
    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                title,
                Modifier.weight(1f),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            TextButton(onClick = dismiss) { Text("关闭") }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            NativePlayer(url, autoPlay = true, showAiBadge = showAiBadge)
        }
    }
}
