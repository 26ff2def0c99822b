package by.beldevan.tv.host

// Part of the TV stand-in (see Remote): a TV's framework says that windows start out of touch
// mode (config_defaultInTouchMode is false there), so a view can take focus before its window's
// first layout, as the update dialog's button does. Listed in robolectric.properties.

import android.content.res.Resources
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowResources
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(Resources::class)
class TvResources : ShadowResources() {
    @RealObject private lateinit var real: Resources

    @Implementation
    fun getBoolean(id: Int): Boolean = id != DEFAULT_IN_TOUCH_MODE && reflector(Real::class.java, real).getBoolean(id)

    @ForType(Resources::class)
    private interface Real {
        @Direct fun getBoolean(id: Int): Boolean
    }

    private companion object {
        /** com.android.internal.R.bool.config_defaultInTouchMode */
        const val DEFAULT_IN_TOUCH_MODE = 0x0111012D
    }
}
