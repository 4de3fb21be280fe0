/*
 * Gives the total and the free bytes of the internal data partition and of external storage, each
 * as a StatFs block count times the block size; externalMemoryAvailable checks only the mount
 * state, and the external size functions read StatFs without that check.
 */
package com.telnonix.downloadmanager.util

import android.os.Environment
import android.os.StatFs

/**
 * Storage sizes in bytes, read with StatFs from the data directory and from external storage.
 */
internal fun getTotalInternalMemorySize(): Long = totalBytes(StatFs(Environment.getDataDirectory().path))

internal fun getAvailableInternalMemorySize(): Long = availableBytes(StatFs(Environment.getDataDirectory().path))

internal fun externalMemoryAvailable(): Boolean =
        Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

internal fun getTotalExternalMemorySize(): Long =
        totalBytes(StatFs(Environment.getExternalStorageDirectory().path))

internal fun getAvailableExternalMemorySize(): Long =
        availableBytes(StatFs(Environment.getExternalStorageDirectory().path))

/**
 * For example, 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes.
 */
private fun totalBytes(stat: StatFs): Long = stat.blockCountLong * stat.blockSizeLong

private fun availableBytes(stat: StatFs): Long = stat.availableBlocksLong * stat.blockSizeLong
