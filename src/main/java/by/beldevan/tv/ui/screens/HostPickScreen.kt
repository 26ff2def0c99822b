/*
 * Shows a full-screen TV prompt where the user picks which of two fixed hosts their account
 * belongs to. HostPickScreen lays out the brand, a heading and two HostCard tiles, and passes the
 * chosen host string out through onSelect. It keeps no selection state of its own, so the caller
 * must pass the new value back in as selectedHost to move the highlight. Focus goes to the first
 * card once, when the screen enters composition.
 */
package by.beldevan.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import by.beldevan.tv.ui.theme.TvColors
import by.beldevan.tv.ui.theme.BeldeVanBrand
import by.beldevan.tv.ui.theme.TvFocusableBox

@Composable
fun HostPickScreen(selectedHost: String?, onSelect: (String) -> Unit) {
    // Remembered so the same requester survives recomposition and stays bound to the first card's
    // modifier.
    val first = remember { FocusRequester() }
    // Keyed on Unit, so it runs only on entry into composition; runCatching absorbs the exception
    // requestFocus throws if the requester is not yet attached to a node.
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }

    Column(
        modifier = Modifier.fillMaxSize().background(TvColors.Bg).padding(48.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BeldeVanBrand()
        Spacer(Modifier.height(28.dp))
        Text("Где вы тренируетесь?", color = TvColors.Ink, fontSize = 42.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(10.dp))
        Text(
            "Выберите регион вашего аккаунта FitStudio. Поменять можно позже кнопкой «Меню».",
            color = TvColors.Muted, fontSize = 18.sp,
        )
        Spacer(Modifier.height(36.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
            // With no host chosen yet, the first region is shown as selected.
            val isBy = selectedHost == null || selectedHost == "host-one.example"
            // The focusRequester is chained onto this card's modifier, which is where initial
            // focus lands.
            HostCard("Беларусь", "host-one.example", isBy, { onSelect("host-one.example") }, Modifier.focusRequester(first))
            // Only an exact match highlights this card, so any other non-null selectedHost leaves
            // both cards unhighlighted.
            HostCard("Россия", "host-two.example", selectedHost == "host-two.example", { onSelect("host-two.example") })
        }
    }
}

@Composable
private fun HostCard(
    title: String, subtitle: String, selected: Boolean, onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first and the fixed 300×148 dp size is appended to it. The
    // border colour is this card's only sign of selection, and focus styling is left to
    // TvFocusableBox.
    TvFocusableBox(onClick, modifier.width(300.dp).height(148.dp), shape = RoundedCornerShape(24.dp), borderColor = if (selected) TvColors.Lime else TvColors.Border) {
        Column(Modifier.fillMaxSize().padding(28.dp), verticalArrangement = Arrangement.Center) {
            Text(title, color = TvColors.Ink, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(6.dp))
            Text(subtitle, color = TvColors.Lime, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
    }
}
