/*
 * Subclasses the support-library FileProvider with no changes, giving the app its own provider
 * class.
 */
package com.telnonix.downloadmanager.util

import android.support.v4.content.FileProvider

class GenericFileProvider : FileProvider()
