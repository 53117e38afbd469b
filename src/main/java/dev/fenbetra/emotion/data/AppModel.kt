/*
 * Attaches one preferences DataStore, named emotion, to the Application.
 */
package dev.fenbetra.emotion.data

import android.app.Application
import androidx.datastore.preferences.preferencesDataStore

private val Application.preferences by preferencesDataStore(name = "emotion")
