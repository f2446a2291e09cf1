/*
 * Full-screen splash: the cover drawable fills the screen with ContentScale.Crop, keeping its
 * aspect ratio and cutting off whatever overflows. The app name from string resources sits at the
 * bottom center on top of the image, in the palette's dark primary color.
 */
package ink.sandu.rili

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun SplashCover() {
    val palette = LocalAppPalette.current
    Box(modifier = Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(R.drawable.splash_cover),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // navigationBarsPadding is applied before the 48.dp padding, so the name sits 48.dp above
        // the navigation bar rather than 48.dp from the screen edge.
        Text(
            stringResource(R.string.app_name),
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 48.dp),
            color = palette.primaryDark,
            fontSize = 24.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
