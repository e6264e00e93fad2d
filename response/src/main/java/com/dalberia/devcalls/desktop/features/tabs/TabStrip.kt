/*
 * Draws a row of clickable text tabs and reports the clicked index through onSelect, while the
 * caller keeps the selection.
 */
package com.dalberia.devcalls.desktop.features.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dalberia.devcalls.desktop.components.theme.AppColors

/**
 * Only the label at selectedIndex gets the accent background and white text, so an index outside
 * the list leaves every tab unselected.
 */
@Composable
fun TabStrip(selectedIndex: Int, labels: List<String>, colors: AppColors, onSelect: (Int) -> Unit) {
    Row {
        labels.forEachIndexed { index, label ->
            val selected = index == selectedIndex
            Text(
                label,
                Modifier
                    .clickable { onSelect(index) }
                    .background(if (selected) colors.accent else Color.Transparent)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = if (selected) Color.White else colors.textPrimary
            )
        }
    }
}
