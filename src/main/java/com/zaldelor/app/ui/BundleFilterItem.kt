package com.zaldelor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Listeneintrag mit der Filterzeile für Bundle-Bestellungen; eine Auswahl setzt den Filter.
class BundleFilterItem(private val filter: MutableState<String?>) {
    @Composable operator fun invoke(scope: LazyItemScope) {
        // Reading filter.value here makes this row recompose whenever the filter changes; a
        // selection replaces it.
        FilterRow(bundleFilters, filter.value) { filter.value = it }
    }
}
