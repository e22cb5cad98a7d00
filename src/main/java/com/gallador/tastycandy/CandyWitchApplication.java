/*
 * Application class whose behavior comes entirely from AdjustApplication.
 */
package com.gallador.tastycandy;

import com.gallador.netgameskit.external.adjust.AdjustApplication;

public class CandyWitchApplication extends AdjustApplication {
}
