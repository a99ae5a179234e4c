// STAND-IN: RootEncoder (com.pedro.*) is not served by any registry here. This stands in for
// RootEncoder's com.pedro.library.view.OpenGlView: the surface the camera preview is drawn on.
// Here it is a plain SurfaceView; no GL pipeline renders into it.
package com.pedro.library.view

import android.content.Context
import android.view.SurfaceView

class OpenGlView(context: Context) : SurfaceView(context)
