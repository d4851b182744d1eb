package com.cydanex.rider

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process

/** Runtime permissions the app's parts check before they notify or track. */
object Perms {
    /** Notifications need a runtime grant from API 33 on only. */
    fun notifications(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(ctx, Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Only fine location counts. A coarse-only grant reads as not granted.
     */
    fun location(ctx: Context): Boolean = granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Own pid and uid make this the same check as checkSelfPermission.
     */
    private fun granted(ctx: Context, p: String): Boolean =
        ctx.checkPermission(p, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED
}
