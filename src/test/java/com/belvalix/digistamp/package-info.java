/** All tests share one sandbox, and so one replacement server; native graphics draws screenshots. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.belvalix.digistamp;

import org.robolectric.annotation.GraphicsMode;
