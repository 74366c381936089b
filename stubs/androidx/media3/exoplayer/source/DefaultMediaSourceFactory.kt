/*
 * Stand-in for androidx.media3.exoplayer.source.DefaultMediaSourceFactory: pairs the DataSource
 * factory the stand-in player reads through with the extractors factory whose declared TS caption
 * formats it reports.
 */
package androidx.media3.exoplayer.source

import androidx.media3.datasource.DataSource
import androidx.media3.extractor.DefaultExtractorsFactory

class DefaultMediaSourceFactory(
    internal val dataSourceFactory: DataSource.Factory,
    internal val extractorsFactory: DefaultExtractorsFactory
)
