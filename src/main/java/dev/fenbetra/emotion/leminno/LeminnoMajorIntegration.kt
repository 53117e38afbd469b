/*
 * Launches a link's URL in an app that can handle it, and returns false rather than throwing when
 * no such app exists or the launch is refused.
 */
package dev.fenbetra.emotion.leminno

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

fun Context.openLeminnoLink(link: LeminnoExternalLink): Boolean {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link.url))
        .addCategory(Intent.CATEGORY_BROWSABLE)
    if (this !is Activity) {
        // A context that is not an activity has no task to join, so the launch must start a new
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    return try {
        startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        false
    } catch (_: SecurityException) {
        false
    }
}
