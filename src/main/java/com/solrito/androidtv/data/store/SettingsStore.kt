package com.solrito.androidtv.data.store

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Saved settings live under this name; changing it starts from an empty store.
 */
internal val Context.appSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "solrito_android_tv")
