package com.nordenor.wispasurvey

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.nordenor.wispasurvey.ui.FieldWorkInProgressViewModel

/**
 * Loops for the gesture's whole lifetime; requireUnconsumed = false means touches already consumed
 * by map panning or zooming still turn auto-follow off.
 */
suspend fun AwaitPointerEventScope.awaitTapToStopAutoFollow(viewModel: FieldWorkInProgressViewModel) {
    while (true) {
        awaitFirstDown(requireUnconsumed = false)
        // Simply detecting the down event is enough to disable auto-follow
        viewModel.setAutoFollow(false)
    }
}
