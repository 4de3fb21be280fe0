/*
 * Bundles an integer logo with a main text and a secondary text.
 */
package com.telnonix.downloadmanager.util

data class NoItemData(val logo: Int, val text: String, val subText: String)
