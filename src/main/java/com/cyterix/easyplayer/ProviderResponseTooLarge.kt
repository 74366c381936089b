package com.cyterix.easyplayer

import java.io.IOException

/** Thrown when a provider response exceeds the supported byte ceiling. */
class ProviderResponseTooLarge : IOException("Provider response exceeds the supported size")
